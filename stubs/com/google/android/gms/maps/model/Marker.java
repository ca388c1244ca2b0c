/* Stand-in for Google Play services' Marker (not served here): a marker on the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;

	public Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	/* the stand-in draws no markers, so the picture is not kept */
	public void setIcon(BitmapDescriptor icon)
	{
	}

	public void showInfoWindow()
	{
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown()
	{
		return map.isInfoWindowShown(this);
	}

	public void remove()
	{
		map.remove(this);
	}
}
