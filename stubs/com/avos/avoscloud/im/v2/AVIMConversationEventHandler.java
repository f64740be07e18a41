/* Part of the in-process stand-in for the cloud IM service: receives conversation events. */
package com.avos.avoscloud.im.v2;

public abstract class AVIMConversationEventHandler {
}
