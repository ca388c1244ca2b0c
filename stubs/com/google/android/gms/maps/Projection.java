/*
 * Stand-in for Google Play services' Projection (not served here): a flat projection around the camera,
 * 256 pixels for the whole world at zoom 0, doubling with each zoom level.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection
{
	static final double PIXELS_PER_DEGREE = 256.0 / 360;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height)
	{
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location)
	{
		double scale = PIXELS_PER_DEGREE * Math.pow(2, camera.zoom);
		return new Point((int) Math.round(width / 2 + (location.longitude - camera.target.longitude) * scale),
				(int) Math.round(height / 2 - (location.latitude - camera.target.latitude) * scale));
	}
}
