package com.dradera.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog editing the item list's filters given in the arguments. Each Filter has the CheckBox of
 * its id; a Filter that carries a value has a control tagged with its name. OK hands the edited
 * filters to the target ItemListFragment's setFilter; Cancel leaves them as they were.
 */
public class ItemFilterDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_item_filter, null);
		// OK edits these Filter objects in place and then passes the same objects back. Cancel
		// never touches them.
		final Parcelable filters[] = getArguments().getParcelableArray("item_filters");
		final CompoundButton enable = (CompoundButton)view.findViewById(R.id.enable_item_filters);

		enable.setChecked(getArguments().getBoolean("enable_item_filters"));

		// The style spinner lists every style name, the region spinner each region once.
		ArrayList<String> styles = new ArrayList<String>();
		ArrayList<String> regions = new ArrayList<String>();

		Cursor cursor = getActivity().getContentResolver().query(
			Uri.parse("content://" + getString(R.string.provider_authority) + "/styles/beer"),
			new String[] { "name", "region" }, null, null, null);

		if(cursor != null) {
			while(cursor.moveToNext()) {
				// Column 0 is the _id, so the projection starts at index 1.
				styles.add(cursor.getString(1));

				String region = cursor.getString(2);

				// Null or empty regions are left out of the region spinner.
				if(!TextUtils.isEmpty(region) && !regions.contains(region))
					regions.add(region);
			}

			cursor.close();
		}

		((Spinner)view.findViewById(R.id.style_value)).setAdapter(
			new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, styles));
		((Spinner)view.findViewById(R.id.region_value)).setAdapter(
			new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, regions));

		for(Parcelable p : filters) {
			// Each filter's id must name a CompoundButton in dialog_item_filter.
			Filter filter = (Filter)p;

			((CompoundButton)view.findViewById(filter.id)).setChecked(filter.enabled);

			// A filter with no view tagged with its name has no value control, and its arg is
			// kept.
			View value = view.findViewWithTag(filter.name);

			// A value not among the spinner's choices shows the first one.
			if(value instanceof Spinner)
				((Spinner)value).setSelection(Math.max(0, ((ArrayAdapter<String>)((Spinner)value).getAdapter()).getPosition(filter.arg)));
			else if(value != null)
				((EditText)value).setText(filter.arg);
		}

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.filter_title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					for(Parcelable p : filters) {
						Filter filter = (Filter)p;

						filter.enabled = ((CompoundButton)view.findViewById(filter.id)).isChecked();

						View value = view.findViewWithTag(filter.name);

						// An empty spinner has no selected item, so it sets arg to null. Any other
						// tagged view is taken to be an EditText.
						if(value instanceof Spinner)
							filter.arg = (String)((Spinner)value).getSelectedItem();
						else if(value != null)
							filter.arg = ((EditText)value).getText().toString();
					}

					// The result uses the argument keys, so setFilter reads it the same way. The
					// target fragment must be an ItemListFragment.
					Bundle b = new Bundle();

					b.putParcelableArray("item_filters", filters);
					b.putBoolean("enable_item_filters", enable.isChecked());

					((ItemListFragment)getTargetFragment()).setFilter(b);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}
}
