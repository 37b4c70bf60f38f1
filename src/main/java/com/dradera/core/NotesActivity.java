package com.dradera.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the name and note of the item named by the "event_id" and "item_id" extras and stores the
 * edited note on save; saving an empty note clears it.
 */
public class NotesActivity extends AppCompatActivity {

	private Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);

		Bundle extras = getIntent().getExtras();
		// Missing ids read as 0.
		uri = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" +
				Long.toString(extras.getLong("event_id")) + "/items/" + Long.toString(extras.getLong("item_id")));
		String[] projection = {"name", "note"};
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			// Only the first row is read.
			if (cursor.moveToNext()) {
				// Index 0 is the item id; a missing note reads as null and shows as empty text.
				((TextView)findViewById(R.id.notesName)).setText(cursor.getString(1));
				((EditText)findViewById(R.id.note)).setText(cursor.getString(2));
			}
			cursor.close();
		}
	}

	/** The save button's handler (android:onClick in activity_notes). */
	public void onSave(View v) {
		ContentValues values = new ContentValues();
		values.put("note", ((EditText)findViewById(R.id.note)).getText().toString());
		// The note is written by insert on the item's URI, the same way ratings are stored.
		getContentResolver().insert(uri, values);
		finish();
	}
}
