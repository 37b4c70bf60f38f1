/*
 * Shows an event's web page inside an embedded WebView and opens an external site when the dradera
 * button is tapped. newInstance gives the fragment an empty argument bundle, so the caller must
 * add an event_id long before the view is created. onCreateView then reads that id, asks
 * FBApplication.getEventData for the event's "web" value and loads it.
 */
package com.dradera.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment implements View.OnClickListener
{
	public AboutFragment() {
	}
	
	/** Returns a new instance of this fragment with an empty argument bundle. */
	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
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
		((ImageButton)rootView.findViewById(R.id.dradera)).setOnClickListener(this);
		
		WebView web = (WebView)rootView.findViewById(R.id.webView);
		// A plain WebViewClient makes links clicked in the page load inside this WebView instead
		// of being handed to another app.
		web.setWebViewClient(new WebViewClient());
		
		Bundle args = getArguments();
		// getLong returns 0 when no event_id was put into the bundle.
		long event_id = args.getLong("event_id");
        String url = FBApplication.getEventData(getActivity(), event_id, "web");
        if (url != null && !url.equals("null")) {
        		if (!url.startsWith("http")) {
        			url = "http://" + url;
        		}
        		web.loadUrl(url);
        }
		return rootView;
	}
	
	/**
	 * Handles only the dradera button and opens the site named in resources with whatever app
	 * handles ACTION_VIEW.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.dradera) {
			String url = getString(R.string.draderaWebSite);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
