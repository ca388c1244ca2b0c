/*
 * Dialog where the user picks how a badge link is shared: with an expiry duration and/or as a
 * nearby position. OK builds a code from those choices. A non-zero code is posted from a
 * background thread to get a temporary id, and a Handler then shows the result and opens the
 * system share chooser with a link to that id. If the code is zero, the stored user id is shared
 * directly.
 */
package com.meldaria.publicbadgeapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.meldaria.publicbadge.R;

import org.json.JSONException;

class sharedialog extends Dialog implements android.view.View.OnClickListener
{
	private Button okButton;
	private Button cancelButton;
	private RadioGroup radio;
	private RadioGroup radiopos;
	private NumberPicker minutes;
	private NumberPicker hours;
	private NumberPicker days;

	public sharedialog(Context context)
	{
		super(context);
		setContentView(R.layout.sharemode);
		setTitle("Share your Badge");
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		radio = (RadioGroup) findViewById(R.id.radioopt);
		minutes = (NumberPicker) findViewById(R.id.minutes);
		hours = (NumberPicker) findViewById(R.id.hour);
		days = (NumberPicker) findViewById(R.id.days);
		radiopos = (RadioGroup) findViewById(R.id.radioopt2);

		// The pickers cover 0–59 minutes, 0–23 hours and 0–90 days, starting at 4 hours.
		minutes.setRange(0, 59);

		hours.setRange(0, 23);
		hours.setCurrent(4);

		days.setRange(0, 90);
		days.setCurrent(0);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.okButton:
			{
				String txtid = getContext().getSharedPreferences("Widgetuserdetails", 0).getString("userid", "");
				String errmsg = "";
				// With no stored user id the dialog just closes.
				if (txtid.length() != 0)
				{
					long lexpiry = 0;
					int selpos = radiopos.getCheckedRadioButtonId();
					int selectedId = radio.getCheckedRadioButtonId();
					if (selectedId == R.id.optexpiry)
					{
						// The duration is in seconds. For example, 30 min, 4 h and 1 day give 1800
						// + 14400 + 86400 = 102600. The largest value, 90 days plus extras, still
						// fits in an int.
						lexpiry = lexpiry + minutes.getCurrent() * 60 + hours.getCurrent() * 60 * 60 + days.getCurrent() * 60 * 60 * 24;
						// Every picker step is at least 60 s, so this rejects only an all-zero
						// duration.
						if (lexpiry < 3)
						{
							errmsg = "Invalid Exipry..";
							Toast.makeText(getContext(), errmsg, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// Adds 16777216 as a marker on top of the seconds. For example, 14400 becomes
					// 16791616, and with no expiry it is exactly 16777216.
					if (selpos==R.id.optnearbyposition)
					{
						lexpiry+=16777216;
					}

					// A temporary id is asked for off the UI thread. The handler then shows the answer and
					// shares the badge.
					final String sid = txtid;
					final long lexp = lexpiry;
					// The Handler is created here on the UI thread, so the Runnable posted to it
					// runs there.
					final Handler handler = new Handler();
					new Thread()
					{
						@Override
						public void run()
						{
							final ServerAccess acc = new ServerAccess();
							// The request is sent only when the code is above 3. A zero code skips
							// the post and bPosted stays false.
							final boolean bPosted = lexp > 3 && acc.postEncServerMessage("posdata.php", "{ \"id\":\"" + sid + "\", \"maketemp\":\"" + String.valueOf(lexp) + "\" }");
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									String txtid = sid;
									String errmsg = "";
									// For a zero code this block is skipped and the permanent id
									// is shared as it is.
									if (lexp > 3)
									{
										if (bPosted)
										{
											if (acc.bOk)
											{
												try
												{
													// On success the server's temporary id replaces the
													// user id. If the key is missing, the user id is
													// kept.
													txtid = acc.jObject.getString("id");
												}
												catch (JSONException e)
												{
													e.printStackTrace();
												}
												errmsg = acc.sMessage;
											}
											else
											{
												errmsg = acc.sMessage;
												// A refusal from the server or a transport failure
												// clears the id, so only the toast is shown and
												// nothing is shared.
												txtid = "";
											}
										}
										else
										{
											errmsg = acc.sHttpError;
											txtid = "";
										}
										Toast.makeText(getContext(), errmsg, Toast.LENGTH_LONG).show();
									}

									if (txtid.length() > 0)
									{
										Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
										sharingIntent.setType("text/plain");

										String shareBody = "http://www.app-server.example/sharebadge.php?user1=" + txtid;
										sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Public Badge ID");
										sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
										getContext().startActivity(Intent.createChooser(sharingIntent, "Share via"));
									}
								}
							});
						}
					}.start();
				}
				// The dialog closes at once; the background request finishes on its own
				// afterwards.
				dismiss();
			}
				break;
			case R.id.cancelButton:
				cancel();
				break;
		}
	}

}
