/*
 * Shows one event's details, read from the app's content provider by the event_id argument: name,
 * place, dates, logo, description and link buttons, plus a WebView list of sponsors built as HTML.
 * A CursorLoader with id 0 supplies the event row to onLoadFinished, which fills the views and
 * then calls updateSponsors. While the fragment is resumed, a ContentObserver on the event URI
 * restarts that loader so the screen refreshes when the data changes. Without a nonzero event_id,
 * no loader query or observer is set up.
 */
package com.dradera.core;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class HomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Copied from the arguments in onResume and read by onLoadFinished and updateSponsors; it
     * stays 0 until then.
     */
    long event_id;
	
	/**
	 * Both onChange forms end in restart, so any change notification reloads the event.
	 */
	public class MyObserver extends ContentObserver {
		public MyObserver(Handler handler) {
			super(handler);
		}
		
		/**
		 * The one-argument callback forwards with a null uri so both paths share one handler.
		 */
		public void onChange(boolean selfChange) {
			this.onChange(selfChange,null);
		}
		
		public void onChange(boolean selfChange,Uri uri) {
			restart();
		}
	}
	
	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment; change
	 * callbacks are delivered there.
	 */
	private MyObserver myObserver = new MyObserver(new Handler());
	
    private void restart() {
    	getLoaderManager().restartLoader(0,null,this);
    }
	
	/**
	 * Arguments start empty, so an instance made here has event_id 0 until the caller puts one in.
	 */
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is passed as the loader args, but onCreateLoader ignores args and
        // reads getArguments instead.
        getLoaderManager().initLoader(0,savedInstanceState,this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        Bundle args = getArguments();
        if(args != null) {
            event_id = args.getLong("event_id",0);
        }
        // Observation covers only this exact event URI, because notifyForDescendants is false.
        if(event_id!=0) {
			Uri uri = Uri.parse("content://"+getString(R.string.provider_authority)+"/events/"+Long.toString(event_id));
			getActivity().getContentResolver().registerContentObserver(uri,false,myObserver);
        }
    }
    
    @Override
    public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(myObserver);
		super.onPause();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View result = inflater.inflate(R.layout.fragment_home, container, false);
    	WebView sponsorsView = (WebView)result.findViewById(R.id.sponsors);
    	// Hidden until updateSponsors finds at least one sponsor row.
    	sponsorsView.setVisibility(View.GONE);
    	return result;
    }
    
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Bundle extras = getArguments();
        long event_id = 0;
        if(extras != null) {
            event_id = extras.getLong("event_id",0);
        }
        // With no event id, null is returned and no query runs.
        if(event_id!=0) {
			Uri uri = Uri.parse("content://"+getString(R.string.provider_authority)+"/events/"+Long.toString(event_id));
			return new CursorLoader(getActivity(),uri,new String[] { "name","venue_place","start","end","web","email","twitter","facebook","description","logo","home","instagram","snapchat" },null,null,null);
        }
        return null;
	}
	
	public void launchSocial(String network,String handle) {
        String url = handle.replace("https","http");
        if(url.startsWith("http://")) {
            // No need to modify the URL.
        } else if(url.startsWith("www."+network)) {
        	url = "http://"+url;
        } else {
        	// This branch builds from the original handle, not from the replaced url.
        	url = "http://www."+network+".com/"+handle;
        }
        
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first row is shown; a null or empty cursor leaves the views untouched.
		if(data!=null && data.moveToNext()) {
				
				// cursor columns are read one position past their projection index
				String name = data.getString(1);
				String place = data.getString(2);
				long start = data.getLong(3);
				long end = data.getLong(4);
				final String web = data.getString(5);
				final String email = data.getString(6);
				final String twitter = data.getString(7);
				final String facebook = data.getString(8);
				String description = data.getString(9);
				String logo = data.getString(10);
				data.getString(11);
				final String instagram = data.getString(12);
				final String snapchat = data.getString(13);
				
				ImageView logoImage = (ImageView)getView().findViewById(R.id.logo);
				ImageLoader.getInstance().displayImage(logo,logoImage);
				TextView nameTextView = (TextView)getView().findViewById(R.id.name);
				nameTextView.setText(name);
				TextView placeTextView = (TextView)getView().findViewById(R.id.place);
				placeTextView.setText(place);
				TextView descriptionTextView = (TextView)getView().findViewById(R.id.description);
				// A null description keeps whatever text the layout already had.
				if(description!=null) {
					descriptionTextView.setText(description);
				}
				WebView sponsorsView = (WebView)getView().findViewById(R.id.sponsors);
				sponsorsView.setVisibility(View.GONE);
				
				Date startDate = new Date(start);
				Date endDate = new Date(end);
				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
				startCal.setTime(startDate);
				endCal.setTime(endDate);
				
				TextView dateTextView = (TextView)getView().findViewById(R.id.date);
				
				// A start and end on the same calendar day show one start date and time. Otherwise
				// the text is "start date - end date with year, start time - end time", for
				// example "Mar 3 - Mar 5, 2024, 6:00 PM - 11:00 PM".
				if(startCal.get(Calendar.YEAR)==endCal.get(Calendar.YEAR)&&startCal.get(Calendar.DAY_OF_YEAR)==endCal.get(Calendar.DAY_OF_YEAR)) {
					String date_string = DateUtils.formatDateTime(getActivity(),start,DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
					dateTextView.setText(date_string);
				} else {
					String shortDate = DateUtils.formatDateTime(getActivity(),start,DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_ABBREV_MONTH)+" - ";
					shortDate += DateUtils.formatDateTime(getActivity(),end,DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_ABBREV_MONTH);
					
					String longDate = DateUtils.formatDateTime(getActivity(),start,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
					longDate += " - ";
					longDate += DateUtils.formatDateTime(getActivity(),end,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH);
					longDate += ", "+shortDate;
					
					dateTextView.setText(longDate);
				}
	      
				ImageButton button = (ImageButton)getView().findViewById(R.id.web);
				// Each link button is shown only when its column is non-null, and it gets a
				// listener only then.
				button.setVisibility(web!=null?View.VISIBLE:View.GONE);
				if(web!=null) {
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    String url = web;
						    if(!url.startsWith("http://") && !url.startsWith("https://")) {
						       url = "http://"+web;
						    }
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					        browserIntent.setData(Uri.parse(url));
					        startActivity(browserIntent);
					    }
					});
				}
				
				button = (ImageButton)getView().findViewById(R.id.email);
				button.setVisibility(email!=null?View.VISIBLE:View.GONE);
				if(email!=null) {
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    String url = email;
						    // ACTION_SENDTO needs a mailto: URI, so a bare address gets the
						    // prefix.
						    if(!url.startsWith("mailto:")) {
						       url = "mailto:"+email;
						    }
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
							emailIntent.setData(Uri.parse(url));
					        startActivity(emailIntent);
					    }
					});
				}

				button = (ImageButton)getView().findViewById(R.id.facebook);
				button.setVisibility(facebook!=null?View.VISIBLE:View.GONE);
				if(facebook!=null) {
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    launchSocial("facebook",facebook);
					    }
					});
				}
				
				button = (ImageButton)getView().findViewById(R.id.twitter);
				button.setVisibility(twitter!=null?View.VISIBLE:View.GONE);
				if(twitter!=null) {	
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    launchSocial("twitter",twitter);
					    }
					});
				}
				
				button = (ImageButton)getView().findViewById(R.id.instagram);
				button.setVisibility(instagram!=null?View.VISIBLE:View.GONE);
				if(instagram!=null) {	
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    launchSocial("instagram",instagram);
					    }
					});
				}
				
				button = (ImageButton)getView().findViewById(R.id.snapchat);
				button.setVisibility(snapchat!=null?View.VISIBLE:View.GONE);
				if(snapchat!=null) {	
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    launchSocial("snapchat",snapchat);
					    }
					});
				}
				
				// Reads the event_id field set in onResume, not the local one from onCreateLoader.
				if(event_id!=0) {
					updateSponsors();
				}
				
		}
	}
	
	/**
	 * Queries the provider synchronously on the calling thread and replaces the WebView contents
	 * with a two-column list of linked sponsor logos.
	 */
	public void updateSponsors() {
	    	WebView sponsorsView = (WebView)getView().findViewById(R.id.sponsors);

	    	String contents = null;
			Uri sponsors_uri = Uri.parse("content://"+getString(R.string.provider_authority)+"/events/"+Long.toString(event_id)+"/sponsors");
			String[] sponsor_projection = { "name","url","logo" };
			Cursor cursor = getActivity().getContentResolver().query(sponsors_uri,sponsor_projection, null, null, null);
			if(cursor!=null) {
				
		    	// The Sponsors Row...
				
				while(cursor.moveToNext()) {

					// The page header and styles are written only when the first row arrives, so
					// contents stays null when there are no sponsors.
					if(contents==null) {
						
						contents = "<html><head><style>";
						contents += "* {\n  margin: 0;\n  padding: 0;\n}\n\nbody {\n  background: #fff;\n}\n\ndiv {\n  width: 100%;\n  margin: 20px auto;\n}\n\n/* list styles */\n\nul {\n  list-style: none;\n  columns: 2;\n}\n\nli img {\n  float: left;\n  display: inline;\n  margin: 10px;\n  width: 150px;\n  height: auto;\n  border: 5px solid #fff;\n  \n  transition: all .3s ease;\n}\n";
						contents += "</style></head><body>";

						contents += "<h3>Sponsors</h3>";
						contents += "<div><ul>";
						
					}
					
					cursor.getString(1);
					String url = cursor.getString(2);
					String logo = cursor.getString(3);
					// Both values are HTML-encoded before going into single-quoted attributes. A
					// null value is concatenated as the text "null".
					String sponsor = "<a href='"+(url==null?null:TextUtils.htmlEncode(url))+"'><img src='"+(logo==null?null:TextUtils.htmlEncode(logo))+"'></a>";
					contents += "<li>"+sponsor+"</li>";
					
				}

				if(contents!=null) {
					contents += "</ul></div></body>";
				}

				cursor.close();
				// An empty result hides the WebView, and null contents are still passed to
				// loadDataWithBaseURL.
				sponsorsView.setVisibility(contents==null?View.GONE:View.VISIBLE);
				// Loaded as a page, not a data URL, which would end at the first '#' of the style.
				sponsorsView.loadDataWithBaseURL(null,contents,"text/html","UTF-8",null);
				
			}

	}

	/**
	 * Nothing to release, because onLoadFinished keeps no reference to the cursor.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
}
