package com.android.dblside.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * 发送短信：sent 收到发送结果，delivered 收到对方接收回执
 */
public class SendMessageUtil {
	private static final String SENT_SMS_ACTION = "com.android.dblside.SENT_SMS_ACTION";
	private static final String DELIVERED_SMS_ACTION = "com.android.dblside.DELIVERED_SMS_ACTION";

	public static void sendMessage(Context context, String text, String phone, BroadcastReceiver sent,
			BroadcastReceiver delivered) {
		// The two PendingIntents differ only by action, which keeps them apart although both use
		// request code 0; setPackage limits delivery to this app.
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT_SMS_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED_SMS_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		// Both receivers are registered before sending, so the results cannot arrive before anyone
		// listens; RECEIVER_NOT_EXPORTED keeps other apps from reaching them.
		context.registerReceiver(sent, new IntentFilter(SENT_SMS_ACTION), Context.RECEIVER_NOT_EXPORTED);
		context.registerReceiver(delivered, new IntentFilter(DELIVERED_SMS_ACTION), Context.RECEIVER_NOT_EXPORTED);
		// A null service centre address makes SmsManager use the default one.
		SmsManager.getDefault().sendTextMessage(phone, null, text, sentIntent, deliveredIntent);
	}
}
