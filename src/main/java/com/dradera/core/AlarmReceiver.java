package com.dradera.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A broadcast without extras names no item to look up, so it is ignored.
		if (extras == null)
			return;
		
		long item_id = extras.getInt("item_id");
		long event_id = extras.getLong("event_id");
		String authority = context.getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + authority + "/items/" + Long.toString(item_id));
		
		String [] projection = new String [] {
			"name",
			"releaseTime",
			"booth"
		};
		
		Cursor c = context.getContentResolver().query(uri,  projection, null, null, null);
		// A null cursor or an empty result means there is nothing to announce, and the receiver
		// ends without notifying, closing the cursor if there is one.
		if (c == null)
			return;

		if (!c.moveToNext()) {
			c.close();
			return;
		}
		
		final String name = c.getString(1);
		final long tapTime = c.getLong(2);
		final String booth = c.getString(3);
		c.close();
		
		Intent notificationIntent = new Intent(context, ItemDetailActivity.class);
		notificationIntent.putExtra("item_id", item_id);
		notificationIntent.putExtra("event_id", event_id);
		// With request code 0 and FLAG_CANCEL_CURRENT, any earlier matching pending intent is
		// cancelled, so a tap carries the extras of the latest item.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String title = context.getString(R.string.notification_title);
		// The body reads as the name, the booth in parentheses, a dash, and the release time shown
		// as a time of day in the device's format.
		String body = name + " (" + booth + ") - " + DateUtils.formatDateTime(context, tapTime, DateUtils.FORMAT_SHOW_TIME);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification n = new NotificationCompat.Builder(context)
    		.setContentTitle(title)
    		.setContentText(body)
    		.setAutoCancel(true)
    		.setDefaults(Notification.DEFAULT_ALL)
    		.setSmallIcon(R.drawable.ic_launcher)
    		.setLights(0xffffffff, 1000,  4000)
    		.setContentIntent(contentIntent).build();
    	
    	nm.notify(0, n);
	}
}
