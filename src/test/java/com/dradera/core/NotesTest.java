/*
 * Follows a note for beer 1001 from its detail page through the notes screen and back. The notes
 * button starts NotesActivity, saving finishes it, and a fresh NotesActivity on the same intent
 * shows the saved text while the export_items query lists it. Saving an empty note then clears
 * both the field and the export row.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesTest extends FestivalTestCase {

	@Test
	public void noteIsWrittenReadBackExportedAndCleared() {
		loadFestival();
		Intent detail = new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", 1001L);
		ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, detail).setup().get();
		Fragment page = null;
		// The detail screen can hold several BeerDetailFragment pages, so the page for item 1001
		// is picked by its item_id argument.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof BeerDetailFragment && f.getArguments().getLong("item_id") == 1001)
				page = f;
		page.getView().findViewById(R.id.notes).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), started.getComponent().getClassName());

		NotesActivity notes = save(started, "Hoppy, try again");
		assertTrue(notes.isFinishing());
		notes = Robolectric.buildActivity(NotesActivity.class, started).setup().get();
		assertEquals("Hoppy, try again", ((EditText) notes.findViewById(R.id.note)).getText().toString());
		assertEquals("[1001 Hoppy, try again]", export());

		// Saving an empty string removes the note, so the export comes back as [].
		save(started, "");
		notes = Robolectric.buildActivity(NotesActivity.class, started).setup().get();
		assertEquals("", ((EditText) notes.findViewById(R.id.note)).getText().toString());
		assertEquals("[]", export());
	}

	/** Opens the notes screen, checks it names beer 1001, and saves the given text. */
	private static NotesActivity save(Intent intent, String text) {
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
		assertEquals("Harbor IPA", ((TextView) notes.findViewById(R.id.notesName)).getText().toString());
		((EditText) notes.findViewById(R.id.note)).setText(text);
		// Clicking save stores the text and finishes the activity, which the caller checks with
		// isFinishing.
		notes.findViewById(R.id.save).performClick();
		return notes;
	}

	/** The export's rows as "id note". */
	private static String export() {
		Cursor c = resolver().query(uri("events/" + FESTIVAL + "/export_items"), new String[] {"note"}, null, null, null);
		StringBuilder rows = new StringBuilder();
		// Rows are joined with ", ", so two notes read [id1 note1, id2 note2] and no rows give [].
		while (c.moveToNext())
			rows.append(rows.length() == 0 ? "" : ", ").append(c.getLong(0) + " " + c.getString(1));
		c.close();
		return "[" + rows + "]";
	}
}
