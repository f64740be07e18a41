package com.avoscloud.leanchatlib.utils;

/**
 * Log level: 0 logs everything, 5 is quiet.
 */
public class Logger {
	public static int level = 0;
}
