/*
 * Turns a list of ImageMapItem into vendor rows showing name, a "city, state" line, booth and
 * logo, reusing recycled row views through a ViewHolder kept in each view's tag. The context must
 * be an Activity, since its layout inflater builds new rows. Logos are loaded by the ImageLoader
 * singleton with a stub drawable and memory and disc caching.
 */
package com.dradera.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class VendorItemListAdapter extends ArrayAdapter<ImageMapItem> {
	Context context;
	ArrayList<ImageMapItem> items;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions loaderDisplayOptions;
	public VendorItemListAdapter(Context context, ArrayList<ImageMapItem> items) {
		super(context, R.layout.vendor_list_item, items);
		this.context = context;
		this.items = items;
        // Built once per adapter and shared by all rows: the brewery tab icon shows until the logo
        // is loaded.
        loaderDisplayOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_tab_brewery)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
	}
	
	/**
	 * Holds a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
	    TextView name;
	    TextView city;
	    TextView booth;

	    TextView header;
	    ImageView icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.vendor_list_item, parent, false);
						
			holder = new ViewHolder();
			
			holder.header = (TextView) convertView.findViewById(R.id.separator);
			holder.icon = (ImageView) convertView.findViewById(R.id.logo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			holder.booth = (TextView) convertView.findViewById(R.id.booth);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			    		
		final ImageMapItem item = items.get(position);
		
		String city = item.getCity();
		String state = item.getState();
		
		// Joins city and state: "Springfield" and "IL" give "Springfield, IL", either one alone
		// gives that part, and both null give an empty string.
		if (city != null) {
			if (state != null)
				if (city != null)
					city = city + ", " + state;
				else
					city = state;
		} else city = state;
				
		if (city == null)
			city = "";
					
		holder.name.setText(item.getName());
		holder.city.setText(city);
		holder.booth.setText(item.getBooth());
		
		// The separator header is hidden on every row, recycled ones included.
		holder.header.setVisibility(View.GONE);
			
		imageLoader.displayImage(item.getLogo(), holder.icon, loaderDisplayOptions);
	
		return convertView;
	}

}
