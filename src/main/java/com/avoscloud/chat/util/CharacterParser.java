/*
 * Maps each character of a string to itself or to a lowercase initial. ASCII passes through; any
 * other character is encoded as GB2312 and, if it yields a two-byte code inside one of the BOUNDS
 * ranges, is replaced by the matching LETTERS entry.
 */
package com.avoscloud.chat.util;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音首字母：GB2312 一级汉字按拼音排序，按编码区间取声母字母；其他字符原样保留。
 */
public class CharacterParser {
	/** 各字母在 GB2312 一级汉字中的起始编码，最后一项为一级汉字的结束编码 */
	private static final int[] BOUNDS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE,
			0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA,
			0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
	private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();

	private static CharacterParser instance = new CharacterParser();

	public static CharacterParser getInstance() {
		return instance;
	}

	/**
	 * 把字符串中的汉字换成拼音首字母（小写），其余字符不变
	 */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			sb.append(c < 0x80 ? c : initial(c));
		}
		return sb.toString();
	}

	private char initial(char c) {
		byte[] bytes;
		try {
			bytes = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return c;
		}
		if (bytes.length != 2) {
			return c;
		}
		// Masking with 0xff undoes Java's signed bytes before the two are joined high byte first.
		// A code below the first bound or at or past the last one matches no range, so the
		// character stays unchanged.
		int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		for (int i = 0; i < LETTERS.length; i++) {
			if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
				return LETTERS[i];
			}
		}
		return c;
	}
}
