/*
 * Shows a set of event detail pages that the user swipes between, one page per event ID, opening
 * on the event named in the launching intent. onCreate asks the content provider for that event's
 * venue ID. It then queries the events under that event's URI, filtered to that venue, and gives
 * the resulting IDs to a pager adapter, which builds an EventDetailFragment for each page. The
 * adapter keeps track of the fragments attached to the pager, so the menu's calendar and share
 * actions go to the fragment of the visible page.
 */
package com.dradera.core;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show an event.
 */
public class EventDetailActivity extends AppCompatActivity
{
	private ViewPager pager;
	private EventPageAdapter adapter;

	/**
	 * Page adapter for connecting fragments to the view pager.
	 */
	public static class EventPageAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Event IDs in page order; a page's position is its index here, so getIndex and
		 * getFragment both depend on this order staying fixed.
		 */
		List<Long>	events;
		private Bundle	bundle;
		/**
		 * Fragments by event ID for pages that currently exist; getItem and instantiateItem add to
		 * it and destroyItem removes from it, so it holds only live pages.
		 */
		private Map<Long,Fragment> map = new HashMap<Long,Fragment>();

		public EventPageAdapter( FragmentManager fm, Bundle bundle, List<Long> events )
		{
			super( fm );
			this.bundle = bundle;
			this.events = events;
		}

		public int getCount() {

			return events.size();
		}

		public Fragment getItem( int index ) {

			EventDetailFragment fragment = new EventDetailFragment();

			// Copies the activity's extras so that putting event_id changes only this page's
			// arguments, not the shared bundle or the other pages.
			Bundle b = new Bundle( bundle );
			Long event_id = events.get( index );
			b.putLong( "event_id", event_id );
			fragment.setArguments( b );

			map.put( event_id, fragment );

			return fragment;
		}

		/**
		 * Records the page's fragment, whether getItem made it or it was restored with the pager.
		 */
		public Object instantiateItem( ViewGroup container, int position )
		{
			Object fragment = super.instantiateItem( container, position );
			map.put( events.get( position ), (Fragment) fragment );
			return fragment;
		}

		public void destroyItem( ViewGroup container, int position, Object object )
		{
			Long event_id = events.get( position );
			map.remove( event_id );

			super.destroyItem( container, position, object );
		}

		/**
		 * Returns -1 when the ID is not in the list, for example when the starting event is not
		 * among the rows returned by the venue query.
		 */
		public int getIndex( long event_id ) {

			return events.indexOf( event_id );
		}

		/**
		 * Returns null for a page whose fragment has been destroyed or has not been created yet.
		 */
		public Fragment getFragment( int position ) {

			Long event_id = events.get( position );
			return map.get( event_id );
		}
	}

	/**
	 * Get the venue ID for an event.
	 *
	 * @param event_id	The event ID.
	 */
	private long getVenueID( long event_id )
	{
		String authority = getString( R.string.provider_authority );

		// Queries one event's row; returns 0 when the provider gives no cursor or no row, and
		// onCreate then uses that 0 as the venue filter.
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ));
		String[] projection = { "venue_id" };
		Cursor c = getContentResolver().query( uri, projection, null, null, null );
		if( c != null ) {
			if( c.moveToNext() ) {
				long venue_id = c.getLong( 1 );
				c.close();
				return venue_id;
			}
			c.close();
		}

		return 0;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.pager );

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		List<Long> events = new ArrayList<Long>();

		long event_id = extras.getLong( "event_id" );
		long venue_id = getVenueID( event_id );

		String authority = getString( R.string.provider_authority );
		// Rows under this event's URI, filtered to the venue found above; only the first column of
		// each row is read, as an event ID, in the order the provider returns them.
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ) + "/events" );
		String[] projection = {};
		String selection = "venue_id=?";
		String[] selection_args = { Long.toString( venue_id ) };
		Cursor c = getContentResolver().query( uri, projection, selection, selection_args, null );

		if( c != null ) {

			while( c.moveToNext() ) {
				long id = c.getLong( 0 );
				events.add( id );
			}

			c.close();
		}

		adapter = new EventPageAdapter( getSupportFragmentManager(), extras, events );

		pager = (ViewPager) findViewById( R.id.viewPager );
		pager.setAdapter( adapter );

		PageIndicator indicator = (PageIndicator) findViewById( R.id.pageIndicator );
		indicator.setViewPager( pager );

		// Opens on the launching event's page instead of the first page.
		int index = adapter.getIndex( event_id );
		pager.setCurrentItem( index );

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuItem mi = menu.add(
			Menu.NONE, 1, Menu.NONE,
			R.string.action_label_add_to_calendar
		);
		mi.setIcon( R.drawable.ic_action_calendar );
		mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

		mi = menu.add(
			Menu.NONE, 2, Menu.NONE,
			R.string.action_label_share
		);
		mi.setIcon( R.drawable.ic_action_share );
		mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Item IDs 1 and 2 match the ones added in onCreateOptionsMenu; each acts on the fragment
		// of the page currently shown.
		switch( item.getItemId() ) {

		case 1:
			EventDetailFragment f1 = (EventDetailFragment) adapter.getFragment( pager.getCurrentItem() );
			f1.addToCalendar();
			return true;

		case 2:
			EventDetailFragment f2 = (EventDetailFragment) adapter.getFragment( pager.getCurrentItem() );
			f2.share();
			return true;

		case 3:
			EventDetailFragment f3 = (EventDetailFragment) adapter.getFragment( pager.getCurrentItem() );
			f3.showOnMap();
			return true;

		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected( item );
		}
	}
}
