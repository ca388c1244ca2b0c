/*
 * Starts the badge service on any broadcast it receives, unless the "ServceIsStarted" preference
 * is false. A missing key counts as enabled.
 */
package com.meldaria.publicbadgeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		/* if service is enabled only then start service .. */
		SharedPreferences userDetails = context.getSharedPreferences("Widgetuserdetails", 0);

		if (userDetails.getBoolean("ServceIsStarted", true))
		{
			SetupSliderActivity.StartBadgeService(context);
		}
	}
}
