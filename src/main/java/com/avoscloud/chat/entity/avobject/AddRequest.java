package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 好友请求实体
 */
@AVClassName("AddRequest")
public class AddRequest extends AVObject {
}
