/*
 * Serves as the entry screen: once setup is marked done, it forwards at once to
 * FriendMapsActivity. Otherwise it asks for a nickname and registers it with the server through
 * ServerAccess. A successful registration stores the returned id, the setup flag and the sharing
 * choice, then starts or stops the location service and opens the map. The static helpers either
 * start GeoService together with a fifteen-minute alarm, or keep or stop it according to the
 * stored sharing flag.
 */
package com.meldaria.publicbadgeapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.meldaria.publicbadge.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupSliderActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final SharedPreferences userDetails = getSharedPreferences("Widgetuserdetails", 0);
		// Setupok is a string that becomes "1" once registration has succeeded. finish() keeps
		// this screen off the back stack.
		if (userDetails.getString("Setupok", "0").equals("1"))
		{
			startActivity(new Intent(this, FriendMapsActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.setup);
		final EditText txtNickname = (EditText) findViewById(R.id.txtNickname);
		final CheckBox chkSharing = (CheckBox) findViewById(R.id.chkSharing);
		// The default true leaves sharing checked on the first run.
		chkSharing.setChecked(userDetails.getBoolean("ServceIsStarted", true));

		findViewById(R.id.cmdRegister).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimming makes a nickname of only spaces count as empty.
				String name = txtNickname.getText().toString().trim();
				if (name.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "Please enter a nickname", Toast.LENGTH_LONG).show();
					return;
				}

				String userid = userDetails.getString("userid", "");
				// JSONObject.quote escapes quotes and backslashes in the nickname. The stored id
				// is added only when one exists.
				String sdata = "{ \"name\":" + JSONObject.quote(name);
				if (userid.length() > 0)
				{
					sdata += ", \"id\":\"" + userid + "\"";
				}

				ServerAccess acc = new ServerAccess();
				String errmsg;
				// On a true return the toast shows the server's sMessage; on false it shows the
				// HTTP error text.
				if (acc.postEncServerMessage("posdata.php", sdata + " }"))
				{
					errmsg = acc.sMessage;
					if (acc.bOk)
					{
						try
						{
							userid = acc.jObject.getString("id");
						}
						catch (JSONException e)
						{
							// A reply without "id" shows the parse error instead, and userid keeps
							// its stored value.
							errmsg = e.getMessage();
						}
					}
				}
				else
				{
					errmsg = acc.sHttpError;
				}
				Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
				// Nothing is stored and the screen stays open unless bOk is true and an id is
				// known.
				if (acc.bOk == false || userid.length() == 0)
				{
					return;
				}

				SharedPreferences.Editor edit = userDetails.edit();
				edit.putString("userid", userid);
				edit.putString("Setupok", "1");
				// Committed before the service calls, because ControlBadgeService reads this flag
				// back from preferences.
				edit.putBoolean("ServceIsStarted", chkSharing.isChecked());
				edit.commit();

				if (chkSharing.isChecked())
				{
					StartBadgeService(SetupSliderActivity.this);
				}
				else
				{
					// The flag is false here, so this stops GeoService and cancels the alarm.
					ControlBadgeService(SetupSliderActivity.this);
				}
				startActivity(new Intent(SetupSliderActivity.this, FriendMapsActivity.class));
				finish();
			}
		});
	}

	public static void StartBadgeService(Context context)
	{
		context.startService(new Intent(context, GeoService.class));
		// The alarm fires every fifteen minutes and calls ControlBadgeService, which starts the
		// service again while sharing stays on.
		new Alarm().SetAlarm(context, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
	}

	/* called by the alarm: keeps the service running while it is enabled, else stops it for good */
	public static void ControlBadgeService(Context context)
	{
		// Uses the same default true as the checkbox, so a missing flag keeps the service running.
		if (context.getSharedPreferences("Widgetuserdetails", 0).getBoolean("ServceIsStarted", true))
		{
			context.startService(new Intent(context, GeoService.class));
		}
		else
		{
			context.stopService(new Intent(context, GeoService.class));
			new Alarm().CancelAlarm(context);
		}
	}

	public static void ShareID(Context context)
	{
		new sharedialog(context).show();
	}
}
