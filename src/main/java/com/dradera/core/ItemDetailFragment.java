/*
 * Base fragment for one item detail page: createLayout inflates a given layout into root and wires
 * the vendor, tag, alarm and notes taps to handlers here, while onCreateView itself returns null.
 * When the activity is created, onActivityCreated reads event_id, item_id, vendor_id and an alarm
 * flag from the arguments, optionally clears the item's alarm, then fills item and vendor details.
 * updateVendorInfo caches the vendor's booth and twitter handle, which share later appends to the
 * text. Tagging is written through the content provider, and alarms are tracked as boolean entries
 * keyed by item id in the private preferences "fb_alarms", cancelled through AlarmManager.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

public class ItemDetailFragment extends Fragment
{
    /**
     * Both stay null until updateVendorInfo finds a vendor row; share reads them.
     */
    public String vendor_booth;
    public String vendor_twitter;
    /**
     * Set by createLayout; onActivityCreated, share and updateAlarm all look views up in it, so
     * createLayout must run first.
     */
    public View root;
    public long vendor_id = 0;
    public long event_id = 0;
    public Date tapDate = null;
    /**
     * Opened in onActivityCreated; onToggleAlarm, removeAlarm and updateAlarm read it and need
     * that step to have run.
     */
    private SharedPreferences alarms;

    /**
     * Inflates without attaching to container, which only supplies layout parameters; vendor name
     * and disclosure share one listener, as do the add and edit alarm buttons.
     */
    public View createLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int id)
    {
        root = inflater.inflate(id, container, false);

        OnClickListener vendorListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onShowVendor(view);
            }
        };

        root.findViewById(R.id.vendorName).setOnClickListener(vendorListener);
        root.findViewById(R.id.vendorDisclosure).setOnClickListener(vendorListener);

        root.findViewById(R.id.tagged).setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onTag(view);
                }
            }
        );

        OnClickListener l = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onToggleAlarm(view);
            }
        };

        root.findViewById(R.id.addAlarm).setOnClickListener(l);
        root.findViewById(R.id.editAlarm).setOnClickListener(l);

        View note = root.findViewById(R.id.notes);

        // Not every layout has a notes view, so the listener is attached only when one is found.
        if (note != null)
        {
            note.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            Intent intent = new Intent(getActivity(), NotesActivity.class);
                                            // The notes screen receives this page's arguments,
                                            // so it opens the item shown on the current page.
                                            intent.putExtras(getArguments());
                                            startActivity(intent);
                                        }
                                    }
            );
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Opened before the alarm check below, because removeAlarm reads and edits these
        // preferences.
        alarms = getActivity().getSharedPreferences("fb_alarms", Activity.MODE_PRIVATE);

        View root = this.root;
        Bundle bundle = getArguments();
        event_id = bundle.getLong("event_id");
        long item_id = bundle.getLong("item_id");
        boolean callAlarm = bundle.getBoolean("alarm");

        // When the arguments carry alarm=true, the item's stored alarm entry is cleared and its
        // scheduled alarm cancelled before the page is filled.
        if (callAlarm)
        {
            removeAlarm();
        }

        // An item_id of 0 means the arguments name no item, and the page is left unfilled.
        if (item_id != 0)
        {
            vendor_id = bundle.getLong("vendor_id");
            View disclosure = root.findViewById(R.id.vendorDisclosure);
            // The disclosure view is hidden when a vendor id is known and shown when it is 0.
            disclosure.setVisibility(vendor_id != 0 ? View.GONE : View.VISIBLE);

            updateItemInfo(this.root, event_id, item_id);
            updateVendorInfo(this.root, vendor_id);
        }
    }

    /**
     * Empty here, so only a class overriding it fills the item fields.
     */
    public void updateItemInfo(View root, long event_id, long item_id)
    {
    }
    /**
     * Queries one vendor row; the first row sets the vendor name text and caches booth and
     * twitter, and with no row all three keep their earlier values.
     */
    public void updateVendorInfo(View root, long vendor_id)
    {
        Uri u = Uri.parse("content://" + getString(R.string.provider_authority) + "/vendors" + "/" + Long.toString(vendor_id));
        String[] fields = { "name", "booth", "twitter" };

        ContentResolver r = getActivity().getContentResolver();

        Cursor cursor = r.query(u, fields, null, null, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String vendor_name = cursor.getString(1);
                TextView tv = (TextView)this.root.findViewById(R.id.vendorName);
                tv.setText(vendor_name);

                vendor_booth = cursor.getString(2);
                vendor_twitter = cursor.getString(3);
                break;
            }

            cursor.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    /**
     * The button's selected state is flipped first and the new value is what gets stored: an
     * unselected button becomes selected and writes tagged=true.
     */
    public void onTag(View view)
    {
        Button b = (Button)view;
        boolean isTagged = !b.isSelected();

        b.setSelected(isTagged);

        Bundle bundle = getArguments();

        long item_id = bundle.getLong("item_id");

        Uri u = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items" + "/" + Long.toString(item_id));

        ContentResolver r = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("tagged", isTagged);

        r.insert(u, values);
    }

    /**
     * Passes this page's arguments on, adds the cached vendor_id, and marks the caller as
     * "item-detail".
     */
    public void onShowVendor(View view)
    {
        Bundle bundle = getArguments();
        Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("vendor_id", vendor_id);
        intent.putExtra("caller", "item-detail");
        startActivity(intent);
    }

    public void showOnMap()
    {
        // change based on map type
        Intent intent = null;

        // Only the exact map type "png" has a screen to open.
        if (getString(R.string.map_type).compareTo("png") == 0)
        {
            intent = new Intent(getActivity(), ImageMapActivity.class);
        }
        else
        {
            return; // no other map type has a screen
        }

        // Extras come from the activity's launching intent rather than this page's arguments, with
        // this page's vendor_id added on top.
        intent.putExtras(getActivity().getIntent());
        intent.putExtra("vendor_id", vendor_id);
        startActivity(intent);
    }

    public void share()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        TextView productView = (TextView)root.findViewById(R.id.name);
        TextView vendorView = (TextView)root.findViewById(R.id.vendorName);

        // The event's twitter id and hashtag are appended only when present, and so is the
        // vendor's handle.
        String twitterId = FBApplication.getEventData(getActivity(), event_id, "twitter");
        String hashTag = FBApplication.getEventData(getActivity(), event_id, "hashtag");

        // Product name, vendor name and booth fill the shareText format; with event twitter "@ev",
        // hashtag "#fb" and vendor handle "@v", the text ends in " @ev #fb @v".
        String result = String.format(getString(R.string.shareText), productView.getText(), vendorView.getText(), vendor_booth);

        if (twitterId != null)
        {
            result += " " + twitterId;
        }

        if (hashTag != null)
        {
            result += " " + hashTag;
        }

        if (vendor_twitter != null)
        {
            result += " " + vendor_twitter;
        }

        if (result != null)
        {
            sendIntent.putExtra(Intent.EXTRA_TEXT, result);
        }

        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Reads the stored alarm flag for the item and hides both the add and edit alarm buttons.
     */
    public void updateAlarm()
    {
        Bundle bundle = getArguments();
        long item_id = bundle.getLong("item_id");
        boolean haveAlarm = alarms.getBoolean(Long.toString(item_id), false);

        View root = this.root;

        root.findViewById(R.id.addAlarm).setVisibility(View.GONE);
        root.findViewById(R.id.editAlarm).setVisibility(View.GONE);
    }

    /**
     * The preference key is the item id as a decimal string, matching the key onToggleAlarm
     * checks; commit writes it synchronously.
     */
    public void removeAlarm()
    {
        Bundle bundle = getArguments();
        long item_id = bundle.getLong("item_id");

        // remove the alarm from the list
        alarms.edit().remove(Long.toString(item_id)).commit();

        // remove the alarm itself
        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
        intent.putExtras(bundle);

        // AlarmManager.cancel matches a scheduled alarm only when this PendingIntent equals the
        // one it was set with: same target activity and request code, here the item id cast to
        // int.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), (int)item_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        // Refreshes the alarm buttons after the entry is gone.
        updateAlarm();
    }

    public void addAlarm()
    {
    }

    /**
     * With no stored entry for the item, addAlarm is called; with one, the user confirms in a
     * dialog before removeAlarm runs.
     */
    public void onToggleAlarm(View view)
    {
        Bundle bundle = getArguments();
        long item_id = bundle.getLong("item_id");
        boolean haveAlarm = alarms.getBoolean(Long.toString(item_id), false);

        if (!haveAlarm)
        {
            addAlarm();
        }
        else
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            removeAlarm();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }

                    // The dialog is dismissed for either button.
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Remove the alarm?").setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show();
        }
    }
}
