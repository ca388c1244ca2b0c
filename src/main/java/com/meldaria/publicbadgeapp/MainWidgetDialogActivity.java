/*
 * Settings screen backed by the "Widgetuserdetails" preferences. onCreate copies the stored user
 * id, refresh value, distance and GPS choice into the views. The dismiss button checks and saves
 * the edited values, restarts GeoService and closes the screen.
 */
package com.meldaria.publicbadgeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaria.publicbadge.R;

public class MainWidgetDialogActivity extends Activity
{
	TextView txtUname = null;
	EditText txtRefresh = null;
	EditText approxmeters = null;
	RadioButton optUseNet = null;
	RadioButton optUseGps = null;
	RadioGroup radiopt = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.widgetdialog_activity);
		txtUname = (TextView) findViewById(R.id.txtName);
		txtRefresh = (EditText) findViewById(R.id.txtRefresh);
		optUseNet = (RadioButton) findViewById(R.id.optusenet);
		optUseGps = (RadioButton) findViewById(R.id.optusegps);
		radiopt = (RadioGroup) findViewById(R.id.radioopt);
		approxmeters = (EditText) findViewById(R.id.approxmeters);

		// Defaults when nothing is stored: empty user id, refresh "3", distance 10 and network
		// location.
		SharedPreferences userDetails = getApplicationContext().getSharedPreferences("Widgetuserdetails", 0);
		txtUname.setText(userDetails.getString("userid", ""));
		txtRefresh.setText(userDetails.getString("refreshval", "3"));
		int i = 10;
		try
		{
			// getInt throws if the key holds another type, and then the fallback of 10 stays.
			i = userDetails.getInt("approxmeters", 10);
		}
		catch (Exception e)
		{
		}
		approxmeters.setText(String.valueOf(i));

		boolean b = userDetails.getBoolean("usegps", false);
		// Exactly one of the two radio buttons ends up checked.
		if (b)
		{
			optUseGps.setChecked(true);
			optUseNet.setChecked(false);
		}
		else
		{
			optUseNet.setChecked(true);
			optUseGps.setChecked(false);

		}

		Button dismissbutton = (Button) findViewById(R.id.w_dismiss_btn);
		dismissbutton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences userDetails = getApplicationContext().getSharedPreferences("Widgetuserdetails", 0);
				SharedPreferences.Editor edit = userDetails.edit();

				// An unparsable entry keeps the default 3 and values below 1 become 1. For
				// example, "abc" saves 3 and "0" saves 1. The value is stored as a string,
				// matching how onCreate reads it.
				int myNum = 3;
				try
				{
					myNum = Integer.parseInt(txtRefresh.getText().toString());
				}
				catch (NumberFormatException nfe)
				{
					System.out.println("Could not parse " + nfe);
				}
				if (myNum < 1)
				{
					myNum = 1;
				}
				edit.putString("refreshval", String.valueOf(myNum));
				// The variable is reused for the distance, so its default is reset to 10 before
				// parsing.
				myNum = 10;
				try
				{
					myNum = Integer.parseInt(approxmeters.getText().toString());
				}
				catch (NumberFormatException nfe)
				{
					System.out.println("Could not parse " + nfe);
				}
				if (myNum < 1)
				{
					myNum = 1;
				}
				// Stored as an int, matching the getInt read in onCreate.
				edit.putInt("approxmeters", myNum);

				edit.putBoolean("usegps", optUseGps.isChecked());

				// commit writes synchronously, so the values are stored before the service is
				// restarted below.
				edit.commit();

				Toast.makeText(getApplicationContext(), "Login details are saved..", Toast.LENGTH_LONG).show();

				/* restart the service so it picks up the new settings */

				try
				{
					// Stop and start each have their own try, so a failed stop still lets the
					// start run.
					stopService(new Intent(MainWidgetDialogActivity.this, GeoService.class));
					Toast.makeText(getApplicationContext(), "Stopping service ..", Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					Log.w("PublicBadge", "stop service err " + e.toString());
				}
				try
				{
					startService(new Intent(MainWidgetDialogActivity.this, GeoService.class));
					Toast.makeText(getApplicationContext(), "Starting service..", Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					Log.w("PublicBadge", "start service err " + e.toString());
				}
				// The screen closes whether or not the restart succeeded.
				finish();
			}
		});
	}
}
