package com.dradera.core;

/**
 * One vendor row of the map screen: name, city, state, booth and logo, as the vendor query of the
 * content provider gives them.
 */
public class ImageMapItem {
	private String name, city, state, booth, logo;

	/**
	 * Fields keep whatever the cursor gave, nulls included. The booth is matched exactly against
	 * the map data's "booth" values.
	 */
	public ImageMapItem(String name, String city, String state, String booth, String logo) {
		this.name = name;
		this.city = city;
		this.state = state;
		this.booth = booth;
		this.logo = logo;
	}

	public String getName() { return name; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getBooth() { return booth; }
	public String getLogo() { return logo; }
}
