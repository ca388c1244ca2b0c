/* Stand-in for Google Play services' CameraUpdate (not served here): a camera move, applied by the stand-in GoogleMap. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
	private static final float MAX_ZOOM = 21;

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding)
	{
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/* the camera after the move, on a map of the given size in pixels */
	CameraPosition apply(int width, int height)
	{
		if (bounds == null)
		{
			return position;
		}
		double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		// Before layout the size is zero and the zoom comes out NaN or negative infinity here,
		// where the real map throws.
		double pixelsPerDegree = Math.min((width - 2 * padding) / lngSpan, (height - 2 * padding) / latSpan);
		float zoom = (float) Math.min(MAX_ZOOM, Math.log(pixelsPerDegree / Projection.PIXELS_PER_DEGREE) / Math.log(2));
		return new CameraPosition(new LatLng(bounds.southwest.latitude + latSpan / 2, bounds.southwest.longitude + lngSpan / 2), zoom);
	}
}
