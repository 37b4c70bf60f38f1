/*
 * Shows one event's FAQ as HTML in a WebView. The event id comes from the "event_id" argument, and
 * a CursorLoader reads the question and answer rows from the provider path /events/<id>/faq. The
 * loader is started in onCreate and the page is built in onLoadFinished, which writes to the
 * WebView that onCreateView looked up. newInstance sets empty arguments, so event_id stays 0
 * unless the caller adds it.
 */
package com.dradera.core;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class FaqFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	WebView webView;
	
	public static FaqFragment newInstance()
	{
		FaqFragment f = new FaqFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LoaderManager lm = getLoaderManager();
		// Passes savedInstanceState as the loader arguments, but onCreateLoader reads the
		// fragment's own arguments instead.
		lm.initLoader(0, savedInstanceState, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_faq, container, false);
		// Kept in a field so onLoadFinished can write the page into it.
		webView = (WebView)root.findViewById(R.id.webView);
		return root;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;
		long event_id = 0;		
		Bundle b = getArguments();
		
		if (b != null)
			event_id = b.getLong("event_id", 0);
		
		// With no event id the method returns null and nothing is queried.
		if (event_id != 0) {
			String uri_text = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/faq";		
			Uri uri = Uri.parse(uri_text);

			String columns[] = { "question", "answer" };
			String selection = null;
			String selectionArgs[] = null;
			String sort_order = null;
			
			loader = new CursorLoader(getActivity(), uri, columns, selection, selectionArgs, sort_order); 
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor qa_cursor)
	{
		String data = "";

		if (qa_cursor != null) {
			// The loader owns the cursor and may hand it over again, so it is read from the start
			// and left open.
			qa_cursor.moveToPosition(-1);
			while (qa_cursor.moveToNext()) {
				String question = qa_cursor.getString(1);
				String answer = qa_cursor.getString(2);
				
				// Each pair becomes a heading and a paragraph with the text HTML-escaped; for
				// example a question "A<B" becomes "<h3>A&lt;B</h3>". String.valueOf turns a null
				// column into the text "null".
				data += "<h3>" + TextUtils.htmlEncode(String.valueOf(question)) + "</h3>";
				data += "<p>" + TextUtils.htmlEncode(String.valueOf(answer)) + "</p>";
			}
		}

		// Loaded as a page, not a data URL, so a '#' or '%' in the text stays text. An empty or
		// null cursor gives a blank page.
		webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

}
