/* Stand-in for Google Play services' SupportMapFragment (not served here): shows the stand-in GoogleMap's view. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	public GoogleMap getMap()
	{
		return map;
	}
}
