/*
 * Starts the badge service when a broadcast reports a connected Wi-Fi network, using the same
 * preference gate as BootReceiver.
 */
package com.meldaria.publicbadgeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ConnReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		// A missing extra, another network type or any state other than CONNECTED is ignored.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.getState() == NetworkInfo.State.CONNECTED)
		{
			/* if service is enabled only then start service .. */
			SharedPreferences userDetails = context.getSharedPreferences("Widgetuserdetails", 0);

			// A missing key defaults to true, so the service starts until the user turns it off.
			if (userDetails.getBoolean("ServceIsStarted", true))
			{
				SetupSliderActivity.StartBadgeService(context);
			}
		}
	}
}
