/*
 * Stand-in for Google Play services' GoogleMap (a map renderer and host service that can't be had here).
 * It draws no map, but keeps the markers, the camera and the listeners and calls them as the real map
 * does: a first camera change once its view is laid out and one after each move, and the info window
 * adapter when a marker is tapped or showInfoWindow is called. The info window is shown over the map,
 * centred above its marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	/* how near to a marker, in pixels, a tap selects it */
	private static final int TAP_RADIUS = 48;

	final FrameLayout view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter = null;
	private OnCameraChangeListener cameraChangeListener = null;
	private Marker infoWindowMarker = null;
	private View infoWindow = null;

	GoogleMap(Context context)
	{
		view = new FrameLayout(context)
		{
			private boolean laidOut = false;

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				super.onLayout(changed, left, top, right, bottom);
				if (laidOut == false)
				{
					laidOut = true;
					cameraChanged();
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// Every touch is taken here and only a tap acts; the real map also pans and zooms
				// by gesture.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					onTap((int) event.getX(), (int) event.getY());
				}
				return true;
			}
		};
	}

	/* the stand-in draws no map, so there is no position layer to show */
	public void setMyLocationEnabled(boolean enabled)
	{
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear()
	{
		hideInfoWindow(infoWindowMarker);
		markers.clear();
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.apply(view.getWidth(), view.getHeight());
		cameraChanged();
	}

	/* no animation: the camera is where the move ends at once */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public Projection getProjection()
	{
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	/* as the real map, the listener hears of a move after it, from the main loop */
	private void cameraChanged()
	{
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (cameraChangeListener != null)
				{
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	private void onTap(int x, int y)
	{
		Marker nearest = null;
		long best = (long) TAP_RADIUS * TAP_RADIUS;
		Projection projection = getProjection();
		for (Marker marker : markers)
		{
			Point point = projection.toScreenLocation(marker.getPosition());
			long distance = (long) (point.x - x) * (point.x - x) + (long) (point.y - y) * (point.y - y);
			if (distance <= best)
			{
				best = distance;
				nearest = marker;
			}
		}
		if (nearest != null)
		{
			nearest.showInfoWindow();
		}
		else
		{
			hideInfoWindow(infoWindowMarker);
		}
	}

	/* the members below serve Marker, which the real library joins to its map through internal classes */
	public void showInfoWindow(Marker marker)
	{
		hideInfoWindow(infoWindowMarker);
		// With no adapter, or one giving no view, nothing is shown here; the real map then shows
		// its default window with title and snippet.
		if (infoWindowAdapter == null)
		{
			return;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null)
		{
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null)
		{
			return;
		}
		window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Point point = getProjection().toScreenLocation(marker.getPosition());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = point.x - window.getMeasuredWidth() / 2;
		params.topMargin = point.y - window.getMeasuredHeight();
		// The window stays a live view here; the real map draws it once as a picture.
		view.addView(window, params);
		infoWindow = window;
		infoWindowMarker = marker;
	}

	public void hideInfoWindow(Marker marker)
	{
		if (marker != null && marker == infoWindowMarker)
		{
			view.removeView(infoWindow);
			infoWindow = null;
			infoWindowMarker = null;
		}
	}

	public boolean isInfoWindowShown(Marker marker)
	{
		return marker == infoWindowMarker;
	}

	public void remove(Marker marker)
	{
		hideInfoWindow(marker);
		markers.remove(marker);
	}
}
