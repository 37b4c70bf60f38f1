/*
 * Shows an event's contest page in a WebView, reusing the fragment_about layout. The caller must
 * place an event_id in the arguments after newInstance; with no id, getLong yields 0 and nothing
 * is loaded.
 */
package com.dradera.core;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class ContestsFragment extends Fragment {
	public ContestsFragment() {
	}
	
	/** Returns a new instance of this fragment with an empty argument bundle. */
	public static ContestsFragment newInstance() {
		ContestsFragment fragment = new ContestsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);

		WebView web = (WebView)rootView.findViewById(R.id.webView);
		// A plain WebViewClient keeps link navigation inside this WebView.
		web.setWebViewClient(new WebViewClient());
		
		Bundle args = getArguments();
		long event_id = args.getLong("event_id");
        if (event_id != 0) {
            String url = getString(R.string.contests_url);
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
        	// The contests_url resource is a format string whose two placeholders take the event
        	// id as text and then the device's ANDROID_ID. For example, event 42 fills the first
        	// with "42".
        	web.loadUrl(String.format(url, Long.toString(event_id), android_id));
        }
        return rootView;
	}
}
