/*
 * Shows the user's and friends' positions on a map, kept up to date by a background thread that
 * polls a server, and can overlay one day of saved position history read from a local log file.
 * WorkerThread builds a request from the stored user ID and friend list, fills the shared static
 * markers list from the JSON reply, draws each friend's photo into a framed icon, and reports
 * through Handler messages. The Handler runs on the UI thread, creates or moves the map markers,
 * and fits the camera around them after the first reply. The worker is started in onStart and
 * stopped in onStop, paused and resumed with the activity, and restarted whenever the sliding menu
 * closes, so friend-list edits made from the menu take effect. Static helpers keep the
 * comma-separated friend list, the history switch and other flags in the "Widgetuserdetails"
 * preferences, and open the friend-list, history and setup dialogs.
 */
package com.meldaria.publicbadgeapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldaria.publicbadge.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jraf.android.backport.switchwidget.Switch;
import org.json.JSONException;

public class FriendMapsActivity extends FragmentActivity {

	/**
	 * getInfoWindow returns null, so the map keeps its default info window frame and fills it with
	 * the view built in getInfoContents. That view is also stored in the activity's popup field,
	 * so dispatchTouchEvent can forward touches to its navigate text.
	 */
	class PopupAdapter implements GoogleMap.InfoWindowAdapter {
		LayoutInflater inflater = null;

		PopupAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View getInfoWindow(Marker marker) {
			return (null);
		}

		public View getInfoContents(final Marker marker) {
			popup = inflater.inflate(R.layout.popup, null);
			TextView tv = (TextView) popup.findViewById(R.id.title);
			tv.setText(marker.getTitle());
			tv = (TextView) popup.findViewById(R.id.snippet);
			tv.setText(marker.getSnippet());
			tv = (TextView) popup.findViewById(R.id.navigate);
			tv.setTag(marker);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Marker m = (Marker) v.getTag();
						// Each coordinate is passed as space-separated degrees, minutes and whole
						// seconds; a marker at latitude 48.8584 gives "48 51 30" for that half of
						// the query.
						String s = "google.navigation:q=" + convertToDMS(m.getPosition().latitude) + "," + convertToDMS(m.getPosition().longitude);
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(s));
						startActivity(i);
					} catch (Exception e) {
					}
				}
			});
			return (popup);
		}
	}

	/**
	 * Holds one friend or history point. mMark stays null until UpdateMark or REloadHistory adds a
	 * map marker on the UI thread. bIcoOk becomes true only after a photo has been drawn into
	 * icon, and accur is shown rounded to whole meters.
	 */
	class MyMarker {
		double Lat = 0;
		double Lng = 0;
		double accur = 0;
		String name = "";
		int sec = 0;
		int id = 0;
		Bitmap icon = null;
		Boolean bIcoOk = false;
		Marker mMark = null;
	};

	String convertToDMS(double coord) {
		// FORMAT_SECONDS yields "degrees:minutes:seconds", with a fractional seconds part; for
		// 48.8584 that is about "48:51:30.24", since 0.8584 × 60 = 51.504 minutes and 0.504 × 60 =
		// 30.24 seconds.
		String[] dms = Location.convert(coord, Location.FORMAT_SECONDS).split(":");
		String deg = dms[0];
		String min = dms[1];
		String sec;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		// The fraction is written with the default locale's decimal separator, so that character
		// is used for the split; the backslash makes it literal in the regex, and only the whole
		// seconds in splitStr[0] are kept.
		String[] splitStr = dms[2].split("\\" + otherSymbols.getDecimalSeparator());

		sec = splitStr[0];
		String ret = deg + " " + min + " " + sec;
		return (ret);
	}

	private static final float ACCURACY = 0.01f;
	/**
	 * Inset in pixels on each side when a friend's photo is drawn into the frame bitmap.
	 */
	private static final int border = 6;
	private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0;
	/**
	 * Shared between the UI thread, the worker thread and the static friend-list dialog. Iterating
	 * a synchronized list is not atomic, so every loop over it takes the list's lock.
	 */
	public static volatile List<MyMarker> markers = Collections.synchronizedList(new ArrayList<MyMarker>());
	/**
	 * Touched only from UI-thread code: the history buttons, onStop and REloadHistory.
	 */
	public static volatile List<MyMarker> hismarkers = Collections.synchronizedList(new ArrayList<MyMarker>());
	GoogleMap mMap = null;
	PopupAdapter customInfoWindow = null;
	/**
	 * Last view inflated by getInfoContents; dispatchTouchEvent does nothing while it is null.
	 */
	View popup = null;
	TextView txtDate = null;
	ProgressDialog mWaitDialog = null;
	ToneGenerator toneG = null;

	/**
	 * Day whose history is shown. Null means no history; onStart then resets it to the current
	 * time.
	 */
	private Date dHistoryDate = new Date();

	/**
	 * Touches are forwarded by hand to the inflated popup view for every marker whose info window
	 * is shown, with coordinates shifted into that view's frame. Only when that dispatch returns
	 * false does the normal activity dispatch run, so a tap consumed by the popup never reaches
	 * the map. Any exception skips the forwarding.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;

		try {
			synchronized (markers) {
				for (int i = 0; i < markers.size(); i++) {
					MyMarker mMark = markers.get(i);
					if (mMark.mMark != null && popup != null && mMark.mMark.isInfoWindowShown()) {
						Point point = mMap.getProjection().toScreenLocation(mMark.mMark.getPosition());
						MotionEvent copyEv = MotionEvent.obtain(ev);
						// The popup is taken as centered horizontally on the marker with its
						// bottom at the marker's point. Marker at (500, 800), popup 300 × 200,
						// touch at (520, 700): the copy lands at (520 − 500 + 150, 700 − 800 +
						// 200) = (170, 100).
						copyEv.offsetLocation(-point.x + popup.getWidth() / 2, -point.y + popup.getHeight());
						ret = popup.dispatchTouchEvent(copyEv);
					}
				}
			}
		} catch (Exception e) {
		}

		if (ret == false) {
			ret = super.dispatchTouchEvent(ev);
		}

		return ret;
	}

	public volatile LatLngBounds bounds = null;

	/**
	 * Replaced on every StartWorkerThread; the Handler compares its own identity against this
	 * worker's mCallerHandler to drop messages from an older worker.
	 */
	public volatile WorkerThread mWorkerThread = null;
	SlidingMenu menu = null;
	/**
	 * Set true only after the second camera change in onCreate; the worker's tick counter does not
	 * advance, and no server request is made, until then.
	 */
	public volatile boolean bCameraInit = false;

	/**
	 * Values of Message.what posted by WorkerThread.run and handled in StartWorkerThread's
	 * Handler.
	 */
	public final int MSG_UPDATE = 0;
	public final int MSG_ERROR = 1;
	public final int MSG_VIEW = 2;
	public final int MSG_SETUP = 3;

	public void StopWorkerthread() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		if (mWorkerThread != null) {
			mWorkerThread.cancel();
			// Blocks the calling thread in 100 ms steps until run() has returned, so no old worker
			// can post messages once a new one is started, nor still use the markers removed below.
			// Waiting can take up to one loop pass, about a second or more while a request is in flight.
			while (mWorkerThread.terminated == false) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mWorkerThread = null;
		}
		try {
			// Map markers are removed and the list emptied so the next worker's first reply
			// rebuilds the list from scratch instead of adding duplicates.
			synchronized (markers) {
				for (int i = 0; i < markers.size(); i++) {
					MyMarker mMark = markers.get(i);
					if (mMark.mMark != null) {
						mMark.mMark.remove();
					}
				}
			}
			markers.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		StopWorkerthread();
		// With a null date, REloadHistory only removes the history markers and reads no file.
		dHistoryDate = null;
		REloadHistory();
		super.onStop();
	}

	@Override
	public void onPause() {
		// Blocks the worker's loop at its pause point until onResume, so no polling runs while the
		// activity is in the background.
		if (mWorkerThread != null) {
			mWorkerThread.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWorkerThread != null) {
			mWorkerThread.onResume();
		}
	}

	public void StartWorkerThread() {
		// Created on the UI thread, so handleMessage runs there and may touch the map and the
		// markers' Marker objects.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages still queued from a stopped worker are dropped here, because
				// mWorkerThread is null, no longer running, or a newer worker with its own handler.
				if (mWorkerThread == null || mWorkerThread.running == false || mWorkerThread.mCallerHandler != this) {
					return;
				}
				switch (msg.what) {
				case MSG_VIEW:
					if (mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					// Create a LatLngBounds that includes all friend markers
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					try {
						synchronized (markers) {
							for (int i = 0; i < markers.size(); i++) {
								// Each marker is created or updated before its position is
								// included, so the bounds cover the latest coordinates.
								UpdateMark(i);
								builder.include(markers.get(i).mMark.getPosition());
							}
						}
					} catch (Exception e) {
					}
					// build() throws if no position was included, so with no marker the camera is
					// left as it is.
					if (markers.isEmpty()) {
						break;
					}
					bounds = builder.build();
					// Padding is 10% of the smaller screen side, e.g. 108 px on a 1080 × 1920
					// display.
					int paddingInPixels = (int) (Math.min(getApplicationContext().getResources().getDisplayMetrics().widthPixels,
							getApplicationContext().getResources().getDisplayMetrics().heightPixels) * .1);
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingInPixels));
					break;
				case MSG_ERROR:
					byte[] rdat = (byte[]) msg.obj;
					// The worker sends the error text as bytes, with their count in arg1.
					String rmsg = new String(rdat, 0, msg.arg1);
					Toast.makeText(getApplicationContext(), rmsg, Toast.LENGTH_LONG).show();
					break;
				case MSG_UPDATE:
					try {
						synchronized (markers) {
							for (int i = 0; i < markers.size(); i++) {
								UpdateMark(i);
							}
						}
					} catch (Exception e) {
					}
					break;
				case MSG_SETUP:
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					Toast.makeText(FriendMapsActivity.this, getString(R.string.str_expired), Toast.LENGTH_LONG).show();
					// Sent when no user ID is stored; setup is reopened with its done flag
					// cleared.
					onSetupClick(FriendMapsActivity.this);
					break;
				}
			}
		};

		mWorkerThread = new WorkerThread(mHandler);

		mWorkerThread.mContext = this.getBaseContext();

		// The progress dialog exists only when a map was obtained; it is dismissed on MSG_VIEW or
		// MSG_SETUP.
		if (mMap != null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(getString(R.string.str_connecting_server));
			mWaitDialog.setCancelable(true);
			mWaitDialog.show();
		}
		mWorkerThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop sets the date to null; here it is reset to the current time, not to midnight.
		if (dHistoryDate == null) {
			dHistoryDate = new Date();
		}
		StartWorkerThread();
	}

	@Override
	protected void onDestroy() {
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
			mMap.clear();
			mMap.setInfoWindowAdapter(null);
			mMap = null;
		}
		if (toneG != null) {
			toneG.release();
		}

		super.onDestroy();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapslayout);

		ImageView tab = (ImageView) findViewById(R.id.tabbutton);
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (menu != null) {
					menu.showMenu(true);
				}
			}
		});

		bCameraInit = false;

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				// The worker reads the friend list only when run starts, so restarting it picks up
				// friends added or removed from the menu.
				StopWorkerthread();
				StartWorkerThread();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SharedPreferences prefs = getSharedPreferences("Widgetuserdetails", 0);
		// The title shows the stored user ID, or nothing after the label when none is saved.
		this.setTitle(getString(R.string.str_publicbadge_id) + " " + prefs.getString("userid", ""));

		mMap = null;
		// Getting the Google Play Services Status
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		// Without Play Services, an error dialog is shown and the map view is hidden; mMap stays
		// null, so later map code is skipped or fails inside its catch blocks.
		if (status != ConnectionResult.SUCCESS) {
			//Creating dialog box
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);

			dialog.show();
			SupportMapFragment frag = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			frag.getView().setVisibility(View.INVISIBLE);
		} else {
			/* If Google Play Services is available */
			// Getting reference to the SupportMapFragment of this activity
			SupportMapFragment frag = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			if (frag != null) {
				mMap = frag.getMap();
			}

			if (mMap != null) {
				mMap.clear();
				mMap.setMyLocationEnabled(true);

				if (customInfoWindow == null) {
					customInfoWindow = new PopupAdapter(getLayoutInflater());
					mMap.setInfoWindowAdapter(customInfoWindow);
				}

				// The map's first camera change moves the camera to the last saved position. That
				// move fires a second change, which sets bCameraInit and removes the listener,
				// letting the worker start polling.
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition arg0) {
						SharedPreferences prefs = getSharedPreferences("Widgetuserdetails", 0);
						// move to the last known position
						double lLat = prefs.getFloat("lastLat", 0);
						double lLng = prefs.getFloat("lastLng", 0);

						mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							public void onCameraChange(CameraPosition arg0) {
								// mark it was called
								bCameraInit = true;
								// remove this listener now it has been called
								mMap.setOnCameraChangeListener(null);
							}
						});
						// Zoom level 9 is a fixed starting zoom around that point.
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lLat, lLng), 9));
					}
				});
			} else {
				// An audible signal when the map could not be obtained even though Play Services
				// reported success.
				Beep();
			}

			LinearLayout layHist = (LinearLayout) findViewById(R.id.layHist);
			// The history controls are hidden unless history saving is turned on; this is read
			// only once, when the activity is created.
			boolean gpshis = prefs.getBoolean("SaveHistory", false);
			if (gpshis == false) {
				layHist.setVisibility(View.GONE);
			}
			txtDate = (TextView) findViewById(R.id.txtDateHis);
			txtDate.setText(getString(R.string.str_press_button_for_history));
			final Button cmdPrev = (Button) findViewById(R.id.cmdPrevHis);
			cmdPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps the day back by one and sets the time to 00:00:00, so the history
					// window in REloadHistory starts at that midnight. From the unset starting
					// time, the first press still lands on the previous day's midnight.
					Calendar c = Calendar.getInstance();
					c.setTime(dHistoryDate);
					c.add(Calendar.DATE, -1);
					dHistoryDate = c.getTime();
					dHistoryDate.setHours(0);
					dHistoryDate.setMinutes(0);
					dHistoryDate.setSeconds(0);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd ");
					txtDate.setText(sdf.format(dHistoryDate));
					REloadHistory();
				}
			});
			final Button cmdNext = (Button) findViewById(R.id.cmdNextHis);
			// Same as the previous-day button, but one day forward.
			cmdNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					c.setTime(dHistoryDate);
					c.add(Calendar.DATE, 1);
					dHistoryDate = c.getTime();
					dHistoryDate.setHours(0);
					dHistoryDate.setMinutes(0);
					dHistoryDate.setSeconds(0);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd ");
					txtDate.setText(sdf.format(dHistoryDate));
					REloadHistory();
				}
			});
		}
	}

	/**
	 * Removes the current history markers and, if a date is set, adds one marker for each log row
	 * in that day. Any exception, such as a missing file, a malformed number or a null map, stops
	 * reading, but the markers already added stay.
	 */
	public void REloadHistory() {
		for (int i = 0; i < hismarkers.size(); i++) {
			MyMarker mMark = hismarkers.get(i);
			if (mMark.mMark != null) {
				mMark.mMark.remove();
			}
		}
		hismarkers.clear();

		if (dHistoryDate != null) {
			BufferedReader reader = null;

			try {
				// Create a new Reader
				reader = new BufferedReader(new FileReader("sdcard/PublicBadgeHistory.log"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm");
				// Log rows carry their time in epoch seconds, so the date is converted from
				// milliseconds.
				long lTime = dHistoryDate.getTime() / 1000;
				// Loop through and read file contents
				String line = null;
				while ((line = reader.readLine()) != null) {
					long lRowTime = 0;

					int i = line.indexOf("|");
					if (i > 0) {
						// A row with no "|" or with "|" at position 0 keeps a time of 0 and falls
						// outside any later window.
						lRowTime = Long.valueOf(line.substring(0, i));
					}
					// The window is 86400 seconds with both ends included: for lTime 1000, rows
					// from 1000 to 87400 are shown, so a row stamped exactly at the next midnight
					// appears on both days.
					if (lRowTime >= lTime && lRowTime <= (lTime + 24 * 3600)) {
						// row fields: timestamp|lat|lng|...|accuracy
						String RowData[] = TextUtils.split(line, "\\|");

						Date resultdate = new Date(Long.valueOf(RowData[0]) * 1000);
						String sTime = sdf.format(resultdate);

						MyMarker mark = new MyMarker();
						mark.Lat = Double.valueOf(RowData[1]);
						mark.Lng = Double.valueOf(RowData[2]);
						// Field 3 is not read; field 4 holds the accuracy shown in the snippet.
						mark.accur = Double.valueOf(RowData[4]);
						mark.name = sTime;

						hismarkers.add(mark);

						mark.mMark = mMap.addMarker(new MarkerOptions().position(new LatLng(mark.Lat, mark.Lng)).title("History " + mark.name));
						mark.mMark.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker));
						mark.mMark.setPosition(new LatLng(mark.Lat, mark.Lng));
						mark.mMark.setSnippet(" " + mark.name + "\n" + getString(R.string.str_accuracy) + String.valueOf(Math.round(mark.accur)) + getString(R.string.str_meters));
					}
				}
			} catch (Exception e) {
			}

			if (reader != null) {
				// Close the reader
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Clears the stored setup flag to "0" and opens the setup screen, clearing any activities
	 * above it in the task.
	 */
	public static void onSetupClick(Context v) {

		SharedPreferences userDetails = v.getSharedPreferences("Widgetuserdetails", 0);
		SharedPreferences.Editor edit = userDetails.edit();
		edit.putString("Setupok", "0");
		edit.commit();

		Intent intent = new Intent();
		intent.setClass(v, SetupSliderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		v.startActivity(intent);
	}

	public static void onShareClick(Context v) {
		SetupSliderActivity.ShareID(v);
	}

	// The sliding menu's items name these in android:onClick, which calls a method that takes the View.
	public void onSetupClick(View v) {
		onSetupClick(this);
	}

	public void onShareClick(View v) {
		onShareClick(this);
	}

	public void onShowFriendListClick(View v) {
		onShowFriendListClick(this);
	}

	public void oncmdhistoryClick(View v) {
		oncmdhistoryClick(this);
	}

	public static Boolean IsNoAd(Context v) {
		SharedPreferences userDetails = v.getSharedPreferences("Widgetuserdetails", 0);
		return userDetails.getBoolean("noad", false);
	}

	/**
	 * Writes only when the stored value differs, so an unchanged value causes no commit.
	 */
	public static void SetNoAd(Context v, Boolean b) {
		SharedPreferences userDetails = v.getSharedPreferences("Widgetuserdetails", 0);
		boolean noad = userDetails.getBoolean("noad", false);
		if (noad != b) {
			SharedPreferences.Editor edit = userDetails.edit();
			edit.putBoolean("noad", b);
			edit.commit();
		}
	}

	@Override
	public void onBackPressed() {
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rebuilds the list, skipping empty entries and every entry equal to id, so duplicates go too:
	 * removing 12 from "12,34,12" leaves "34". A non-numeric entry makes parseInt throw out of
	 * this method and nothing is written.
	 */
	public static void RemoveID(Context c, int id) {
		SharedPreferences prefs = c.getSharedPreferences("Widgetuserdetails", 0);
		String sFriends = prefs.getString("friends", "");
		String[] array = sFriends.split(",");
		sFriends = "";
		for (int l = 0; l < array.length; l++) {
			if (array[l].equals("") == false) {
				if (Integer.parseInt(array[l]) != id) {
					if (sFriends != "") {
						sFriends += ",";
					}
					sFriends += array[l];
				}
			}
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("friends", sFriends);
		edit.commit();
	}

	/**
	 * Appends the ID without checking whether it is already listed.
	 */
	public static void AddID(Context c, int id) {
		SharedPreferences prefs = c.getSharedPreferences("Widgetuserdetails", 0);
		String sFriends = prefs.getString("friends", "");
		if (sFriends != "") {
			sFriends += ",";
		}
		sFriends += String.valueOf(id);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("friends", sFriends);
		edit.commit();
	}

	@SuppressLint("NewApi")
	public static void onShowFriendListClick(final Context v) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(v);
		builder.setTitle(v.getString(R.string.str_friend_list));
		final ListView modeList = new ListView(v);

		final FriendListAdapter adapter = new FriendListAdapter(v);
		modeList.setAdapter(adapter);

		final View.OnClickListener cListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked view's tag holds the row position, which finds the entry to delete
				// from both the preferences and the adapter.
				int iPos = (Integer) v.getTag();
				FriendListItem entry = (FriendListItem) adapter.getItem(iPos);
				Toast.makeText(v.getContext(), "delete id " + entry.sID, 3000).show();
				RemoveID(v.getContext(), Integer.valueOf(entry.sID));
				adapter.Remove(iPos);
			}
		};

		// Add-friend row: its empty ID keeps it out of the delete handling.
		FriendListItem cItem = new FriendListItem();
		cItem.sID = "";
		cItem.sName = v.getString(R.string.str_insert_new_friend);
		cItem.cImage = null;
		cItem.cButtonImage = v.getResources().getDrawable(android.R.drawable.ic_input_add);
		cItem.onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());

				alert.setTitle(v.getContext().getString(R.string.str_add_friend2));
				alert.setMessage(v.getContext().getString(R.string.str_new_user_id));

				// Set an EditText view to get user input 
				final EditText input = new EditText(v.getContext());

				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				alert.setView(input);

				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						try {
							// Only whole numbers are accepted; anything else fails parseInt and
							// shows the invalid-ID toast without changing the list.
							int iVal = Integer.parseInt(value);
							AddID(v.getContext(), iVal);

							FriendListItem newItem = new FriendListItem();
							newItem.sID = value;
							newItem.sName = "Not yet loaded";
							newItem.cImage = v.getResources().getDrawable(android.R.drawable.stat_notify_sync);
							newItem.cButtonImage = v.getResources().getDrawable(android.R.drawable.ic_delete);
							newItem.onClickListener = cListener;

							adapter.Add(newItem);

						} catch (Exception e) {
							Toast.makeText(v.getContext(), "Invalid ID " + value, 3000).show();
						}
						dialog.dismiss();
					}
				});
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				alert.show();
			}
		};

		adapter.Add(cItem);

		try {
			SharedPreferences prefs = v.getSharedPreferences("Widgetuserdetails", 0);
			String sFriends = prefs.getString("friends", "");
			String[] array = sFriends.split(",");

			for (int l = 0; l < array.length; l++) {
				// Empty entries from leading, trailing or doubled commas are skipped.
				if (array[l].equals("") == false) {
					FriendListItem friend = new FriendListItem();
					friend.sID = array[l];
					friend.sName = "Unknown Nickname";
					friend.cImage = v.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

					synchronized (markers) {
						for (int i = 0; i < markers.size(); i++) {
							MyMarker mMark = markers.get(i);
							// The first marker with a matching ID supplies the name; a friend not
							// yet returned by the server keeps the placeholder.
							if (mMark.id == Integer.parseInt(array[l])) {
								friend.sName = mMark.name;

								String sfile = friend.sID + ".jpg";
								File file = v.getFileStreamPath(sfile);
								if (file.exists()) {
									try {
										InputStream cInp;
										cInp = v.openFileInput(sfile);

										friend.cImage = new BitmapDrawable(v.getResources(), BitmapFactory.decodeStream(cInp));
										cInp.close();
									} catch (Exception x) {
										x.printStackTrace();
									}
								}
								break;
							}
						}
					}
					friend.onClickListener = cListener;
					adapter.Add(friend);
				}
			}

		} catch (Exception e) {
		}
		AlertDialog dialog;
		builder.setView(modeList);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (menu != null) {
				menu.showMenu(true);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	public static void oncmdhistoryClick(final Context v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(v);
		builder.setTitle(v.getString(R.string.str_positons_history));
		View layout = LayoutInflater.from(v).inflate(R.layout.historydialog, null);

		SharedPreferences prefs = v.getSharedPreferences("Widgetuserdetails", 0);
		Switch cmdsavehistory = (Switch) layout.findViewById(R.id.btnsavehistory);
		cmdsavehistory.setChecked(prefs.getBoolean("SaveHistory", false));

		cmdsavehistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		cmdsavehistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = buttonView.getContext().getSharedPreferences("Widgetuserdetails", 0);
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("SaveHistory", isChecked);
				e.commit();
			}

		});

		builder.setView(layout);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog dialog;
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs on the UI thread from the Handler. It adds the map marker on first use, applies the
	 * framed photo once it is ready, and refreshes position and snippet. An exception affects only
	 * this marker.
	 */
	private void UpdateMark(int i) {
		try {
			MyMarker mark;
			synchronized (markers) {
				mark = markers.get(i);
			}
			if (mark.mMark == null) {
				mark.mMark = mMap.addMarker(new MarkerOptions().position(new LatLng(mark.Lat, mark.Lng)).title(getString(R.string.str_position_of) + mark.name)
						.snippet(getString(R.string.str_position_of) + mark.name));
			}
			// The icon is replaced only after the worker has drawn a photo into it; until then the
			// default marker image stays.
			if (mark.bIcoOk == true) {
				mark.mMark.setIcon(BitmapDescriptorFactory.fromBitmap(mark.icon));
			}
			mark.mMark.setPosition(new LatLng(mark.Lat, mark.Lng));
			mark.mMark.setSnippet("ID " + String.valueOf(mark.id) + "\n" + getString(R.string.str_accuracy) + String.valueOf(Math.round(mark.accur)) + getString(R.string.str_meters) + "\n" + "Updated: "
					+ String.valueOf(mark.sec) + " Minutes Ago");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each instance runs one polling session; a new one is created for each start rather than
	 * restarting a finished thread.
	 */
	class WorkerThread extends Thread {
		public volatile boolean running = true;
		public volatile boolean terminated = false;
		public Handler mCallerHandler;
		public Context mContext;

		public int ticks = 0;

		// Used to pause the thread
		private Object mPauseLock;
		private boolean mPaused;

		public WorkerThread(Handler handler) {
			mCallerHandler = handler;
			mPauseLock = new Object();
			mPaused = false;
		}

		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		/**
		 * Scans the reply keys id0, id1, … until the first missing or null one and returns the
		 * index whose ID matches mark.id, or -1. For id0 "12" and id1 "34", a marker with id 34
		 * gives 1.
		 */
		public int GetMarkerID(MyMarker mark, ServerAccess acc) {
			try {
				String sid;
				for (int i = 0; true; i++) {
					if (acc.jObject.isNull("id" + String.valueOf(i))) {
						break;
					}
					sid = acc.jObject.getString("id" + String.valueOf(i));
					if (mark.id == Integer.parseInt(sid)) {
						return i;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Copies the fields with suffix i into mark in the order id, lat, lng, accur, seconds,
		 * name. If one fails, the fields before it keep their new values and false is returned.
		 */
		public boolean UpdateMarkerFromJ(MyMarker mark, ServerAccess acc, int i) {
			try {
				String sid;
				String s1;
				sid = acc.jObject.getString("id" + String.valueOf(i));
				mark.id = Integer.parseInt(sid);
				s1 = acc.jObject.getString("lat" + String.valueOf(i));
				mark.Lat = Double.parseDouble(s1);
				s1 = acc.jObject.getString("lng" + String.valueOf(i));
				mark.Lng = Double.parseDouble(s1);
				s1 = acc.jObject.getString("accur" + String.valueOf(i));
				mark.accur = Double.parseDouble(s1);
				s1 = acc.jObject.getString("seconds" + String.valueOf(i));
				mark.sec = Integer.parseInt(s1);
				mark.name = acc.jObject.getString("name" + String.valueOf(i));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Polling loop run off the UI thread. Every result reaches the activity only as a Handler
		 * message (MSG_VIEW, MSG_UPDATE, MSG_ERROR, MSG_SETUP), and map markers are created or moved only
		 * in the handler. terminated is set true on exit, and StopWorkerthread waits for that
		 * flag.
		 */
		public void run() {
			terminated = false;

			setPriority(Thread.MIN_PRIORITY);
			String sUrl = "badge.php";

			getIntent().getExtras();
			SharedPreferences prefs = getSharedPreferences("Widgetuserdetails", 0);
			if (prefs.getString("userid", "") != "") {

				String sUserID = prefs.getString("userid", "");
				String sFriends = prefs.getString("friends", "");

				// Own ID is user1 and friends follow with their list index plus 2, so empty
				// entries leave gaps: friends "12,,34" give "&user2=12&user4=34".
				sUrl += "?user1=" + sUserID;
				String[] array = sFriends.split(",");
				for (int i = 0; i < array.length; i++) {
					if (array[i].equals("") == false) {
						sUrl += "&user" + String.valueOf(i + 2) + "=" + array[i].trim();
					}
				}
			} else {
				// With no user ID, setup is requested after 3 s and running is cleared, so the
				// polling loop below is skipped.
				try {
					Thread.sleep(3000);
					mCallerHandler.obtainMessage(MSG_SETUP, 0, -1).sendToTarget();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				running = false;
				terminated = true;
			}

			ServerAccess acc = new ServerAccess();
			boolean bFirstRun = true;
			Time time = new Time();
			time.setToNow();
			int currentWeek = time.getWeekNumber();

			Boolean bReloadImg = false;
			// Once per calendar week, this worker deletes cached photos before loading them, so
			// they are fetched from the server again. The week is saved at once, so later workers
			// in the same week keep their cache.
			if (prefs.getInt("reloadimgweek", 0) != currentWeek) {
				bReloadImg = true;
			}

			SharedPreferences.Editor edt = prefs.edit();
			edt.putInt("reloadimgweek", currentWeek);
			edt.commit();

			// ticks counts 1-second passes once the camera is ready, and a request is made
			// whenever it is a multiple of 30. Starting at -1 makes the first pass after
			// bCameraInit reach 0 and request at once. While the camera is not ready, -1 % 30 is
			// -1, so nothing is sent.
			ticks = -1;

			while (running) {
				if (bCameraInit) {
					ticks++;
				}

				// After a success, roughly 30 passes pass before the next request. A failure sets
				// ticks to -10, so after 10 more passes it reaches 0 and retries.
				if (ticks % 30 == 0) {
					if (acc.getServerData(sUrl + "&type=json")) {
						try {
							if (bFirstRun == true) {
								// The first reply only creates the markers, in reply order,
								// without icons; photos are loaded on the next pass.
								int i = 0;

								while (acc.jObject.isNull("id" + String.valueOf(i)) == false) {
									MyMarker mark = new MyMarker();

									UpdateMarkerFromJ(mark, acc, i);

									synchronized (markers) {
										markers.add(mark);
									}

									i++;
								}
								String s1;
								s1 = acc.jObject.getString("orglat");
								Double.parseDouble(s1);
								s1 = acc.jObject.getString("orglng");
								Double.parseDouble(s1);
								s1 = acc.jObject.getString("orgdist");
								Integer.parseInt(s1);
							}

							if (bFirstRun == false) {
								// Later replies are matched to markers by ID rather than by
								// position, and markers whose ID is absent keep their old values.
								for (int i = 0; i < markers.size(); i++) {
									MyMarker mark;
									synchronized (markers) {
										mark = markers.get(i);
										int kk = GetMarkerID(mark, acc);
										if (kk != -1) {
											UpdateMarkerFromJ(mark, acc, kk);
										}
									}

									try {
										// The frame resource is copied as a mutable ARGB_8888
										// bitmap so a Canvas can draw the photo into it.
										if (mark.bIcoOk == false) {
											Bitmap icon = BitmapFactory.decodeResource(FriendMapsActivity.this.getApplicationContext().getResources(), R.drawable.frame);
											mark.icon = icon.copy(Bitmap.Config.ARGB_8888, true);
											Bitmap c = null;

											// check local
											String sfile = String.valueOf(mark.id) + ".jpg";
											File file = getBaseContext().getFileStreamPath(sfile);
											if (file.exists() && bReloadImg == true) {
												file.delete();
											}
											InputStream cInp = null;
											if (file.exists()) {
												cInp = openFileInput(sfile);
											} else {
												cInp = acc.getServerimage(String.valueOf(mark.id));
											}
											if (cInp != null) {
												FileOutputStream fos = null;
												try {
													c = BitmapFactory.decodeStream(cInp);

													// A photo fetched from the server is saved as
													// "<id>.jpg" so later runs read it locally. If
													// saving fails, the partial file is deleted.
													if (file.exists() == false) {
														fos = openFileOutput(String.valueOf(mark.id) + ".jpg", Context.MODE_PRIVATE);
														c.compress(Bitmap.CompressFormat.JPEG, 95, fos);
														fos.close();
													}
												} catch (Exception e) {
													if (fos != null) {
														fos.close();
													}
													if (file.exists()) {
														file.delete();
													}
												}
												cInp.close();

												if (c != null) {
													Canvas comboImage = new Canvas(mark.icon);
													// The photo fills a square inset by border; both
													// bottom and right use the frame's width, so a 100
													// px wide frame gets the photo at (6, 6)–(94, 94).
													comboImage.drawBitmap(c, null, new Rect(border, border, mark.icon.getWidth() - border, mark.icon.getWidth() - border), null);
													mark.bIcoOk = true;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									synchronized (markers) {
										markers.set(i, mark);
									}
								}
							}

							// MSG_VIEW is sent once, after the first reply, so the Handler fits
							// the camera a single time. Later replies send MSG_UPDATE.
							if (bFirstRun == true) {
								mCallerHandler.obtainMessage(MSG_VIEW, 0, -1).sendToTarget();
								bFirstRun = false;
								// Setting ticks to 29 makes the next pass reach 30, so the second
								// request, which loads the photos, follows about a second later.
								ticks = 29;
							} else {
								mCallerHandler.obtainMessage(MSG_UPDATE, 0, -1).sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// The error text is sent as bytes with its length in arg1, matching how
						// MSG_ERROR decodes it.
						ticks = -10;
						String tmsg = acc.sHttpError;
						byte[] tbuf = tmsg.getBytes();
						mCallerHandler.obtainMessage(MSG_ERROR, tbuf.length, -1, tbuf).sendToTarget();
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Pause support
				synchronized (mPauseLock) {
					while (mPaused) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

			}
			terminated = true;
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}

		/**
		 * Clearing running ends the loop at its next check. A paused worker is woken first, or it
		 * would never reach that check and terminated would never be set.
		 */
		public synchronized void cancel() {
			running = false;
			if (mPaused == true) {
				onResume();
			}
		}
	}

	/**
	 * Uses the notification stream at volume 100; the generator is kept in toneG so onDestroy can
	 * release it.
	 */
	void Beep() {
		toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
	}
}
