/*
 * Builds a voting dialog that lists the contests of an event, chosen from the provider by the type
 * and item_type arguments. Picking one inserts a row with the contest id and the candidate id at
 * the same contests URI, then shows a thank-you toast. The cursor queried in onCreateDialog backs
 * both the list and the click handler.
 */
package com.dradera.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class VoteDialogFragment extends DialogFragment {
		    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.vote);
        
        Bundle args = getArguments();
        
        // The arguments must be set; missing longs read as 0.
        long eventId = args.getLong("event_id");
        final long candidate_id = args.getLong("candidate_id");
        String type = args.getString("type");
        String itemType = args.getString("item_type");

		String[] projection = { "title", "type", "start", "end" }; // Any other fields that need to be displayed
		String selection = "type=?,item_type=?";
		String[] selectionArgs = { type, itemType };
		
		String authority = getString(R.string.provider_authority);
		final Uri uri = Uri.parse("content://" + authority + "/events/" +
				            Long.toString(eventId) + "/contests");
		final Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        
		builder
			.setCursor(cursor, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped list position, so moving there selects that contest's
					// row. Its column 0 is used as the contest id.
					cursor.moveToPosition(which);
					long contest_id = cursor.getLong(0);
					ContentValues values = new ContentValues();
					values.put("contest", contest_id);
					values.put("candidate", candidate_id);
					getActivity().getContentResolver().insert(uri, values);
					Toast.makeText(getActivity(), getString(R.string.thanks_for_voting), Toast.LENGTH_SHORT).show();
				}
			}, "title");
        
        return builder.create();
    }
}
