package com.dradera.core;

public class ImageMapItem {
	public String getName() { return null; }
	public String getCity() { return null; }
	public String getState() { return null; }
	public String getBooth() { return null; }
	public String getLogo() { return null; }
}
