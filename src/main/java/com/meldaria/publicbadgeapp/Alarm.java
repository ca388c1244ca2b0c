/*
 * Keeps one repeating wake-up broadcast aimed at this same receiver, and each delivery calls
 * SetupSliderActivity.ControlBadgeService. IsScheduled, SetAlarm and CancelAlarm all build the
 * same PendingIntent identity (request code 0, explicit Alarm intent), so they all act on that one
 * alarm.
 */
package com.meldaria.publicbadgeapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SetupSliderActivity.ControlBadgeService(context);
	}

	public boolean IsScheduled(Context context)
	{
		boolean ok = true;

		// FLAG_NO_CREATE returns null rather than creating an intent, so the check leaves nothing
		// behind.
		PendingIntent pi = PendingIntent.getBroadcast(context,
				0,
				new Intent(context, Alarm.class), 
				PendingIntent.FLAG_NO_CREATE);

		if (pi == null)
		{
			ok = false;
		}
		return ok;
	}

	public void SetAlarm(Context context, long iMsec)
	{
		if (IsScheduled(context))
		{
			CancelAlarm(context);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// The first firing comes iMsec from now and repeats every iMsec, inexactly. For example,
		// 180000 fires about every three minutes.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + iMsec, iMsec, pi);
	}

	public void CancelAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm.class);

		PendingIntent pi = PendingIntent.getBroadcast(context,
				0,
				i, 
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE);

		// pi is null when no matching alarm exists, and then nothing is cancelled.
		if (pi != null)
		{
			alarmManager.cancel(pi);
		}
	}
}
