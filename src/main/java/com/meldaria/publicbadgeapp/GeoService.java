/*
 * Runs as a sticky background service that asks LocationManager for updates from GPS or the
 * network, with the interval and minimum distance read once from the Widgetuserdetails preferences
 * in onCreate. Each new fix is saved as lastLat/lastLng, appended to a history log when
 * SaveHistory is on, and posted to the server as the user's position. onDestroy unregisters the
 * listener.
 */
package com.meldaria.publicbadgeapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class GeoService extends Service implements LocationListener
{
	LocationManager locationManager = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		SharedPreferences userDetails = getSharedPreferences("Widgetuserdetails", 0);
		String provider = userDetails.getBoolean("usegps", false) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// refreshval is stored as a string of minutes and must parse as a long; the default "3"
		// gives 3 * 60 * 1000 = 180000 ms below.
		long minutes = Long.parseLong(userDetails.getString("refreshval", "3"));

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The third argument is the minimum distance in metres, default 10. Settings are read only
		// here, so changed values take effect only when the service is created again.
		locationManager.requestLocationUpdates(provider, minutes * 60 * 1000, userDetails.getInt("approxmeters", 10), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and registers for updates again.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Without this the location manager would keep calling back into the destroyed service.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		SharedPreferences userDetails = getSharedPreferences("Widgetuserdetails", 0);
		SharedPreferences.Editor edit = userDetails.edit();
		// Stored as floats, so these are less precise than the doubles posted below.
		edit.putFloat("lastLat", (float) location.getLatitude());
		edit.putFloat("lastLng", (float) location.getLongitude());
		edit.commit();

		String sLat = String.valueOf(location.getLatitude());
		String sLng = String.valueOf(location.getLongitude());
		String sAccur = String.valueOf(location.getAccuracy());

		if (userDetails.getBoolean("SaveHistory", false))
		{
			try
			{
				// Opened in append mode. Each line is epoch seconds|lat|lng|altitude|accuracy; for
				// example, 48.25, 9.5, 300 m and 7 m give "<secs>|48.25|9.5|300.0|7.0".
				FileWriter writer = new FileWriter("sdcard/PublicBadgeHistory.log", true);
				writer.write(System.currentTimeMillis() / 1000 + "|" + sLat + "|" + sLng + "|" + location.getAltitude() + "|" + sAccur + "\n");
				writer.close();
			}
			catch (IOException e)
			{
				Log.w("PublicBadge", "history err " + e.toString());
			}
		}

		ServerAccess acc = new ServerAccess();
		// Every value is sent as a JSON string. A failed post is only logged, and the fix stays
		// stored locally.
		if (acc.postEncServerMessage("posdata.php", "{ \"id\":\"" + userDetails.getString("userid", "") + "\", \"lat\":\"" + sLat + "\", \"lng\":\"" + sLng + "\", \"accur\":\"" + sAccur + "\" }") == false)
		{
			Log.w("PublicBadge", "position post err " + acc.sHttpError);
		}
	}
}
