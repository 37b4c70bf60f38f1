package com.dradera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Show event details
 */
public class EventDetailFragment extends Fragment
{
	/**
	 * Inflated in onCreateView and used again by onActivityCreated, which must run after it.
	 */
	private View root;
	/**
	 * Set from the arguments in onActivityCreated, then replaced from the provider row when one is
	 * found; onShowVenue sends whatever value it holds at the time.
	 */
	private long venue_id;

	public EventDetailFragment()
	{
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		root = inflater.inflate( R.layout.event_detail, container, false );

		// One listener serves both the venue text and its disclosure view, so a click on either
		// opens the venue screen.
		OnClickListener ov = new OnClickListener() {
			public void onClick( View view ) {
				onShowVenue( view );
			}
		};
		root.findViewById( R.id.eventVenue ).setOnClickListener( ov );
		root.findViewById( R.id.eventVenueDisclosure ).setOnClickListener( ov );

		root.findViewById( R.id.tagged ).setOnClickListener(
			new OnClickListener() {
			public void onClick( View view ) {
				onTag( view );
			}}
		);

		return root;
	}

	/**
	 * React to the onClick method for the venue field.
	 */
	public void onShowVenue( View v )
	{
		Bundle e = getArguments();
		Intent intent = new Intent( getActivity(), VenueDetailActivity.class );
		// Passes on all of this fragment's arguments, including event_id, and adds the venue ID
		// and a caller tag for the venue screen.
		intent.putExtras( e );
		intent.putExtra( "venue_id", venue_id );
		intent.putExtra( "caller", "event-detail" );
		startActivity( intent );
	}

	/**
	 * React to the onClick method for the tag button.
	 *
	 * @param v	The view.
	 */
	public void onTag( View v )
	{
		Button btn_tag = (Button) v;
		// Flips the button's selected state first so the change shows immediately, then stores the
		// same value; if the button starts unselected, a tap gives tagged = true.
		boolean tagged = !btn_tag.isSelected();
		btn_tag.setSelected( tagged );

		Bundle args = getArguments();
		long event_id = args.getLong( "event_id" );

		String authority = getString( R.string.provider_authority );
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ));
		ContentValues values = new ContentValues();
		values.put( "tagged", tagged );
		ContentResolver cr = getActivity().getContentResolver();
		// The new flag is sent to the provider as an insert on the event's own URI.
		cr.insert( uri, values );
	}

	/**
	 * Show event on map.
	 */
	public void showOnMap()
	{
	}

	/**
	 * Share event.
	 */
	public void share()
	{
		Bundle args = getArguments();
		long event_id = args.getLong( "event_id" );
		// getLong returns 0 when event_id is missing, so both a missing ID and an ID of 0 return
		// here without querying.
		if( event_id == 0 )
			return;

		String authority = getString( R.string.provider_authority );
		String[] projection = { "name", "start", "venue", "description", "allDay" };
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ));

		Cursor c = getActivity().getContentResolver().query( uri, projection, null, null, null );
		if( c != null ) {
			if( c.moveToNext() ) {
				String name = c.getString( 1 );
				String description = c.getString( 4 );
				String venue = c.getString( 3 );
				long startTime = c.getLong( 2 );
				int allDay = c.getInt( 5 );
				String start = DateUtils.formatDateTime( getActivity(), startTime, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME );
				// For all-day events the start is formatted again without the time, so only the
				// date appears.
				if( allDay != 0 )
					start = DateUtils.formatDateTime( getActivity(), startTime, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE );

				Intent share = new Intent( Intent.ACTION_SEND );
				share.setType( "text/plain" );
				// The subject is built as "name - venue @ start", and the description goes in the
				// message body.
				share.putExtra( Intent.EXTRA_SUBJECT, name + " - " + venue + " @ " + start );
				share.putExtra( Intent.EXTRA_TEXT, description );
				startActivity( Intent.createChooser( share, getString( R.string.share_title ) ));
			}

			c.close();
		}
	}

	/**
	 * Add the event to the calendar.
	 */
	public void addToCalendar()
	{
		Bundle args = getArguments();
		long event_id = args.getLong( "event_id" );
		if( event_id == 0 )
			return;

		String authority = getString( R.string.provider_authority );
		String[] projection = { "name", "start", "end", "venue", "venue_address", "description", "allDay", "allWeek" };
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ));

		Cursor c = getActivity().getContentResolver().query( uri, projection, null, null, null );
		if( c != null ) {
			if( c.moveToNext() ) {
				String name = c.getString( 1 );
				String description = c.getString( 6 );
				String venue = c.getString( 4 );
				String address = c.getString( 5 );
				long start = c.getLong( 2 );
				long end = c.getLong( 3 );
				int allDay = c.getInt( 7 );
				int allWeek = c.getInt( 8 );

				String where = venue + ", " + address;

				// ACTION_EDIT with the calendar event item type opens a calendar editor filled in
				// with these extras, so the user confirms before anything is saved.
				Intent intent = new Intent( Intent.ACTION_EDIT );
				intent.setType( "vnd.android.cursor.item/event" );
				intent.putExtra( CalendarContract.Events.TITLE, name );
				intent.putExtra( CalendarContract.Events.EVENT_LOCATION, where );
				intent.putExtra( CalendarContract.Events.DESCRIPTION, description );
				// All-week events are also passed to the calendar as all-day.
				intent.putExtra( "allDay", allDay != 0 || allWeek != 0 );
				intent.putExtra( "beginTime", start );
				// The end time is sent only when the row has a nonzero end and the event is not
				// all-day; an all-week event that has an end still sends it.
				if( end != 0 && allDay == 0 )
					intent.putExtra( "endTime", end );
				startActivity( intent );
			}

			c.close();
		}
	}

	/**
	 * React to a 'activity created' message from the OS.
	 */
	public void onActivityCreated( Bundle bundle )
	{
		super.onActivityCreated( bundle );
		View container = root;

		Bundle args = getArguments();
		long event_id = args.getLong( "event_id" );
		// Both IDs read as 0 when they are missing from the arguments.
		venue_id = args.getLong( "venue_id" );

		// Venue may still be resolved later in this method...
		container.findViewById( R.id.eventVenueDisclosure ).setVisibility( venue_id != 0 ? View.GONE : View.VISIBLE );

		String authority = getString( R.string.provider_authority );
		String[] projection = { "name", "time", "venue", "venue_id", "description", "tagged" };
		Uri uri = Uri.parse( "content://" + authority + "/events/" + Long.toString( event_id ));

		Cursor c = getActivity().getContentResolver().query( uri, projection, null, null, null );
		if( c != null ) {
			if( c.moveToNext() ) {
				String name = c.getString( 1 );
				String time = c.getString( 2 );
				String venue = c.getString( 3 );
				venue_id = c.getLong( 4 );
				String description = c.getString( 5 );
				int tagged = c.getInt( 6 );
				// The provider stores the tag as an integer; any nonzero value shows the button as
				// selected.
				boolean t = tagged != 0;

				((TextView)container.findViewById( R.id.eventName )).setText( name );
				((TextView)container.findViewById( R.id.eventTime )).setText( time );
				((TextView)container.findViewById( R.id.eventVenue )).setText( venue );
				((TextView)container.findViewById( R.id.eventDescription )).setText( description );
				((Button)container.findViewById( R.id.tagged )).setSelected( t );
			}

			c.close();
		}
	}

}
