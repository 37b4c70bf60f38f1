// Stand-in for the CloudFive push service client, which can't be had here. It keeps the sender id,
// the receiver and the device id it is handed, so that a run can deliver a message to the app.
package com.cloudfiveapp.push;

import android.content.Context;
import android.content.Intent;

public class CloudFivePush {
	private static String senderId;
	private static String deviceId;
	private static PushMessageReceiver receiver;

	public static void configure(Context context, String senderId, PushMessageReceiver receiver) {
		CloudFivePush.senderId = senderId;
		CloudFivePush.receiver = receiver;
	}

	public static void register(String deviceId) {
		CloudFivePush.deviceId = deviceId;
	}

	public static String getSenderId() { return senderId; }
	public static String getDeviceId() { return deviceId; }

	/** Hands an incoming message to the configured receiver, as the service would. */
	public static void deliver(Intent message) {
		receiver.onPushMessageReceived(message);
	}
}
