/* Stand-in for Google Play services' MarkerOptions (not served here). */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position = null;
	String title = null;
	String snippet = null;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}
}
