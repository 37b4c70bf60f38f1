/*
 * Sets up process-wide services when the application starts, before any activity runs: the shared
 * ImageLoader singleton used by the event screens, and push registration. Each received push
 * becomes a system notification through createNotification, which opens PushHandlerActivity with
 * the push data. getEventData is a static helper that reads one field of one event from the
 * content provider for a calling activity.
 */
package com.dradera.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.cloudfiveapp.push.CloudFivePush;
import com.cloudfiveapp.push.PushHandlerActivity;
import com.cloudfiveapp.push.PushMessageReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FBApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Default options for displayImage calls: cache in memory and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
		
		// Five loader threads running two steps below normal priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(5)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .defaultDisplayImageOptions(defaultOptions)
        .build();
		
		ImageLoader.getInstance().init(config);
		
		String senderId = getString(R.string.pushSenderID);
		// A non-null sender id turns on push: the receiver forwards each message bundle to
		// createNotification, then the device registers under its ANDROID_ID.
		if (senderId != null) {
			String AndroidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			CloudFivePush.configure(this, senderId, new PushMessageReceiver() {
				@Override
				public void onPushMessageReceived(Intent intent) {
					FBApplication.this.createNotification(intent.getExtras());
				}				
			});
		
			CloudFivePush.register(AndroidDeviceId);
		}
	}
	
	/**
	 * The context argument is not used; the name comes from this application's app_name string.
	 */
	public String getAppName(Context context) {
	    return getString(R.string.app_name);	
	}
	
	@SuppressLint("NewApi")
	public void createNotification(Bundle bundle) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String appString = getAppName(this);

        String CHANNEL_ID = "fb_channel";
        CharSequence name = appString + " channel";
        int importance = NotificationManager.IMPORTANCE_HIGH;

		// NotificationChannel exists only from O on, so it is built and registered only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
		    notificationManager.createNotificationChannel(notificationChannel);
		}

		// open the push handler when the user clicks on the notification
		Intent intent = new Intent(this, PushHandlerActivity.class);
	    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing PushHandlerActivity at the
	    // top instead of stacking a new one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtra("pushBundle", bundle);

	    // Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT updates the
	    // extras of one PendingIntent, and tapping an older notification delivers the newest
	    // bundle.
	    PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    String message = bundle.getString("message");
	    String text = bundle.getString("alert");
	    
	    // A push with neither message nor alert shows nothing.
	    if (message == null && text == null) return;
	    
	    // afterwards text holds the title and message the body
	    if (message == null) {
	    	// Examples: message "Hi" alone gives the app name as title and "Hi" as body; alert
	    	// "Sale" alone gives body "Sale" under the app name; with both set, alert is the title
	    	// and message the body.
	    	message = text;
		    text = getAppName(this);
	    } else if (text == null) {
	    	text = getAppName(this);
	    }
	    
		// Prepare a notification with vibration, sound and lights

	    NotificationCompat.Builder builder =
	            new NotificationCompat.Builder(this, CHANNEL_ID)
	    .setDefaults(Notification.DEFAULT_ALL)
	            .setSmallIcon(this.getApplicationInfo().icon)
	            .setWhen(System.currentTimeMillis());
	
	    // This setSmallIcon replaces the application icon set just above.
	    builder.setContentTitle(text)
	            .setTicker(text)
	            .setSmallIcon(R.drawable.ic_stat_notification_icon) 
	            // Add a pending intent
	            .setContentIntent(activity);
	
	    builder.setContentText(message);

	    String msgcnt = bundle.getString("msgcnt");
	    if (msgcnt != null) {
	    	// msgcnt becomes the notification number; non-numeric text throws
	    	// NumberFormatException.
	    	builder.setNumber(Integer.parseInt(msgcnt));
	    }

		String tag = appString;
		// The time in milliseconds cut to int gives a new id per push, so notifications pile up
		// instead of replacing each other; two in the same millisecond share an id and the later
		// replaces the earlier.
		int id = (int)System.currentTimeMillis();

		notificationManager.notify(tag, id, builder.build());
	}

	public static String getEventData(Activity activity, long eventId, String field) {
        String authority = activity.getString(R.string.provider_authority);
        String [] projection = new String [] {field};
        
        ContentResolver cr = activity.getContentResolver();
        
        String uriString = "content://" + authority + "/events/" + Long.toString(eventId);
        Uri uri = Uri.parse(uriString);
        
        Cursor c = cr.query(uri, projection, null, null, null);

        if (c != null) {
        	if (c.moveToNext()) {
        		String s = c.getString(1);
        		c.close();
        		return s;
        	}
            c.close();
        }
        
        return null;
	}

}
