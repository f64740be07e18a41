/* Replacement for the cloud SDK's IM text message. */
package com.avos.avoscloud.im.v2;

public class AVIMTextMessage extends AVIMTypedMessage {
}
