/*
 * Turns an exception into a user-facing Chinese message. For the cloud SDK's AVException it maps
 * the numeric error code to a fixed text; for any other exception it returns that exception's own
 * message.
 */
package com.avoscloud.leanchatlib.utils;

import com.avos.avoscloud.AVException;

/**
 * 错误代码
 */
public class ErrCodeUtils {

  public static String getMessage(Exception e) {
    // For an exception that is not an AVException, this message is returned unchanged, even when
    // it is null.
    String errMsg = e.getMessage();
    String cn = e.getClass().getName();
    // The class is matched by its exact name, ignoring case, rather than by instanceof, so a
    // subclass of AVException falls through and keeps its raw message.
    if ("com.avos.avoscloud.AVException".equalsIgnoreCase(cn)) {
      AVException aee = (AVException) e;
      switch (aee.getCode()) {
        case 127:
          errMsg = "手机号码无效";
          break;
        case 125:
          errMsg = "电子邮箱地址无效";
          break;
        case 150:
          errMsg = "转换数据到图片失败";
          break;
        case 1:
          errMsg = "服务器内部错误或者参数错误";
          break;
        case 160:
          errMsg = "帐户余额不足";
          break;
        case 145:
          errMsg = "本设备没有启用支付功能";
          break;
        case 139:
          errMsg = "角色名称非法，角色名称只能以英文字母、数字或下划线组成";
          break;
        case 126:
          errMsg = "无效的用户 Id，可能用户不存在";
          break;
        case 208:
          errMsg = "第三方帐号已经绑定到一个用户，不可绑定到其他用户";
          break;
        case 207:
          errMsg = "只能通过注册创建用户，不允许第三方登录";
          break;
        case 251:
          errMsg = "无效的账户连接";
          break;
        case 250:
          errMsg = "连接的第三方账户没有返回用户唯一标示id";
          break;
        case 122:
          errMsg = "无效的文件名称，文件名称只能是英文字母、数字和下划线组成，并且名字长度限制在1到36之间";
          break;
        case 124:
          errMsg = "请求超时，请检查网络是否正常";
          break;
        case 116:
          errMsg = "要存储的对象超过了大小限制16m";
          break;
        // Codes 100 and 0 share the network-connection-failure message.
        case 100:
        case 0:
          errMsg = "网络连接异常";
          break;
        case 502:
          errMsg = "服务器维护中";
          break;
        case 401:
          errMsg = "未经授权的访问";
          break;
        case 216:
          errMsg = "未验证的邮箱地址";
          break;
        case 215:
          errMsg = "未验证的手机号码";
          break;
        case 214:
          errMsg = "手机号码已经被注册";
          break;
        case 213:
          errMsg = "手机号码对应的用户不存在";
          break;
        case 212:
          errMsg = "请提供手机号码";
          break;
        case 205:
          errMsg = "找不到电子邮箱地址对应的用户";
          break;
        case 204:
          errMsg = "没有提供电子邮箱地址";
          break;
        case 203:
          errMsg = "电子邮箱地址已经被占用";
          break;
        case 202:
          errMsg = "用户名已经被占用";
          break;
        case 201:
          errMsg = "没有提供密码，或者密码为空";
          break;
        case 200:
          errMsg = "没有提供用户名，或者用户名为空";
          break;
        case 218:
          errMsg = "无效的密码，不允许空白密码";
          break;
        case 210:
          errMsg = "用户名和密码不匹配";
          break;
        case 211:
          errMsg = "找不到用户";
          break;
        case 601:
          errMsg = "发送短信过于频繁";
          break;
        case 603:
          errMsg = "无效的短信验证码";
          break;
        // Any unlisted code yields a generic request-error text with the code in brackets; for
        // example, code 999 gives a text ending in 【999】.
        default:
          errMsg = "请求出现异常【"+aee.getCode()+"】";
          break;
      }
    }
    // Every branch of the switch assigns errMsg, so an AVException never returns its SDK message.
    return errMsg;
  }

}
