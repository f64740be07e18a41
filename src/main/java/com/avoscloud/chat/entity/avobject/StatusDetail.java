package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 朋友状态详情实体
 * 
 * 
 */
@AVClassName("StatusDetail")
public class StatusDetail extends AVObject {
}
