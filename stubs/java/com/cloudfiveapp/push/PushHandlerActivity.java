// Stand-in for the CloudFive push service's notification handler: it opens the app's launch
// activity and finishes.
package com.cloudfiveapp.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null)
			startActivity(launch);
		finish();
	}
}
