// Stand-in for the CloudFive push service's message callback.
package com.cloudfiveapp.push;

import android.content.Intent;

public interface PushMessageReceiver {
	void onPushMessageReceived(Intent intent);
}
