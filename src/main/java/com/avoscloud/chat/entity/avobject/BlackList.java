/*
 * An AVObject mapped to the BlackList class, with key names for its user and source fields.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 用户黑名单实体
 *
 */
@AVClassName("BlackList")
public class BlackList extends AVObject {
    public static final String USER = "user";
    public static final String SOURCE = "source";
}
