/*
 * Robolectric tests of FriendMapsActivity against the app server that ServerRunning starts. They
 * cover the markers and camera fit, picture caching and framing, the navigate link in the info
 * window, friend list editing, worker thread shutdown and stale messages, the sliding menu items,
 * the history bar, the noad flag and the weekly picture reload. Each test registers fresh badges
 * through openMap, which stores the own id and friend list in preferences before building the
 * activity. closeMap ends that activity after every test. Several checks read the static
 * FriendMapsActivity.markers list while waitFor pumps the main looper.
 */
package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.meldaria.publicbadge.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give bitmaps real pixels, which the getPixel checks on the framed picture rely
 * on.
 */
@RunWith(ServerRunning.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends ServerRunning
{
	/**
	 * Stays null in tests that never open the map, which closeMap checks for.
	 */
	ActivityController<FriendMapsActivity> controller;
	String own;
	String friend;

	/* the own badge and one friend, both with a position, and the map open on them */
	FriendMapsActivity openMap(boolean withPositions) throws Exception
	{
		// Registration returns the server's numeric ids as strings.
		own = register("Anna");
		friend = register("Ben");
		if (withPositions)
		{
			// Own badge at 48.0, 9.0 and friend at 48.5, 9.25. The friend's position gives the
			// navigation target checked later.
			post(own, 48.0, 9.0);
			post(friend, 48.5, 9.25);
		}
		// friends holds a comma-separated id list, here a single id.
		prefs().edit().putString("userid", own).putString("friends", friend).commit();
		// setup() drives the activity through create, start, resume and visible, so its worker
		// starts loading at once.
		controller = Robolectric.buildActivity(FriendMapsActivity.class).setup();
		return controller.get();
	}

	@After
	public void closeMap()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Converts view-relative x, y into window coordinates, sends a down and an up through the
	 * activity, then idles the looper so click handlers run.
	 */
	static void touch(FriendMapsActivity map, View view, int x, int y)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void friendsMapShowsAMarkerPerBadgeAndFitsTheCamera() throws Exception
	{
		FriendMapsActivity map = openMap(true);
		// Index 1 is the friend's marker, as its title below shows, and mMark is set only once the
		// marker has been placed.
		waitFor(() -> FriendMapsActivity.markers.size() == 2 && FriendMapsActivity.markers.get(1).mMark != null);

		Marker friendMarker = FriendMapsActivity.markers.get(1).mMark;
		assertEquals("Position of Ben", friendMarker.getTitle());
		// Accuracy 12 comes from the "12" that post sends, and 0 minutes because the position was
		// just posted.
		assertEquals("ID " + friend + "\nAccuracy: 12 meters\nUpdated: 0 Minutes Ago", friendMarker.getSnippet());
		View mapView = map.findViewById(R.id.map);
		for (FriendMapsActivity.MyMarker mark : FriendMapsActivity.markers)
		{
			// Each marker's screen point must fall inside the map view, which shows the camera was
			// fitted to all badges.
			Point point = map.mMap.getProjection().toScreenLocation(mark.mMark.getPosition());
			assertTrue(point.x >= 0 && point.x <= mapView.getWidth() && point.y >= 0 && point.y <= mapView.getHeight());
		}
	}

	@Test
	public void friendPictureIsCachedAndDrawnInsideTheFrame() throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FriendMapsActivity map = openMap(true);
		// The picture reaches the server's pictures directory as <id>.png only after the map is
		// open, and the app must still fetch it.
		FileOutputStream out = new FileOutputStream(new File(pictures, friend + ".png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		waitFor(() -> FriendMapsActivity.markers.size() == 2 && FriendMapsActivity.markers.get(1).bIcoOk);

		// The fetched picture is cached in the app's files directory under the .jpg name.
		assertTrue(map.getFileStreamPath(friend + ".jpg").exists());
		Bitmap icon = FriendMapsActivity.markers.get(1).icon;
		assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		// The centre pixel keeps the picture's red, while pixel (1,1) has the frame colour, so the
		// picture is drawn inset within the frame.
		assertEquals(0xFF1A237E, icon.getPixel(1, 1));
		// The own badge has no picture on the server, so its flag stays false.
		assertFalse(FriendMapsActivity.markers.get(0).bIcoOk);
	}

	@Test
	public void tappingAFriendsNavigateTextStartsNavigation() throws Exception
	{
		FriendMapsActivity map = openMap(true);
		waitFor(() -> FriendMapsActivity.markers.size() == 2 && FriendMapsActivity.markers.get(1).mMark != null);
		Marker marker = FriendMapsActivity.markers.get(1).mMark;
		Point point = map.mMap.getProjection().toScreenLocation(marker.getPosition());
		// Tapping the marker's screen point opens its info window.
		touch(map, map.findViewById(R.id.map), point.x, point.y);
		assertTrue(marker.isInfoWindowShown());

		View navigate = map.popup.findViewById(R.id.navigate);
		touch(map, navigate, navigate.getWidth() / 2, navigate.getHeight() / 2);
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// 48.5 and 9.25 in degrees, minutes and seconds are 48°30'0" and 9°15'0", giving "48 30
		// 0,9 15 0".
		assertEquals("google.navigation:q=48 30 0,9 15 0", intent.getData().toString());
	}

	@Test
	public void friendListAddsAndDeletesAndTheMapFollows() throws Exception
	{
		FriendMapsActivity map = openMap(true);
		String cara = register("Cara");
		// Cara has a position but is not yet a friend, so only two markers are expected.
		post(cara, 47.0, 8.0);
		waitFor(() -> FriendMapsActivity.markers.size() == 2);
		map.findViewById(R.id.tabbutton).performClick();
		FriendMapsActivity.onShowFriendListClick(map);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = (ListView) shadowOf(list).getView();
		// Idling lets the list view lay out its rows before children are read.
		ShadowLooper.idleMainLooper();

		for (String typed : new String[] { "x1", cara })
		{
			// Row 0's button opens the add dialog. The loop first enters an invalid id, then
			// Cara's.
			rows.getChildAt(0).findViewById(R.id.ivDel).performClick();
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(add).getView()).setText(typed);
			add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Invalid ID x1", ShadowToast.getTextOfLatestToast());
		// The invalid id was refused and Cara's id was appended after the existing friend.
		assertEquals(friend + "," + cara, prefs().getString("friends", ""));
		assertEquals(3, rows.getChildCount());
		// The list now holds the add row, the friend and Cara, and Cara's name is not fetched yet.
		assertEquals("Not yet loaded", ((TextView) rows.getChildAt(2).findViewById(R.id.tvName)).getText().toString());
		assertEquals(cara, ((TextView) rows.getChildAt(2).findViewById(R.id.tvId)).getText().toString());

		// Deleting row 1 removes the first friend from both the list and the preference.
		rows.getChildAt(1).findViewById(R.id.ivDel).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(cara, prefs().getString("friends", ""));
		assertEquals(2, rows.getChildCount());

		list.dismiss();
		// Closing the menu restarts the worker, which reloads the markers as own badge plus Cara.
		map.onBackPressed();
		waitFor(() -> FriendMapsActivity.markers.size() == 2 && FriendMapsActivity.markers.get(1).id == Integer.parseInt(cara));
	}

	@Test
	public void closingTheMenuDuringAPictureRequestLetsTheWorkerEndCleanly() throws Exception
	{
		FriendMapsActivity map = openMap(true);
		waitFor(() -> FriendMapsActivity.markers.size() == 2);
		FriendMapsActivity.WorkerThread worker = map.mWorkerThread;
		Throwable[] crash = new Throwable[1];
		// Any uncaught exception in the worker is recorded, and the flag is set so the thread
		// cannot stay unfinished unnoticed.
		worker.setUncaughtExceptionHandler((thread, e) -> {
			crash[0] = e;
			worker.terminated = true;
		});
		// the server holds back the worker's first picture request while the menu closes
		CountDownLatch held = new CountDownLatch(1);
		// Waits until the worker is inside getServerimage, then holds the server object's lock for
		// 500 ms while the menu opens and closes.
		new Thread(() -> {
			while (Arrays.toString(worker.getStackTrace()).contains("getServerimage") == false)
			{
				Thread.yield();
			}
			synchronized (server)
			{
				held.countDown();
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
			}
		}).start();
		// Menu actions start only once the request is being held.
		assertTrue(held.await(15, TimeUnit.SECONDS));
		map.findViewById(R.id.tabbutton).performClick();
		map.onBackPressed();
		// The worker must end without an exception and with its terminated flag set.
		assertNull(crash[0]);
		assertTrue(worker.terminated);
	}

	@Test
	public void aStoppedWorkersQueuedMessageIsDropped() throws Exception
	{
		FriendMapsActivity map = openMap(true);
		// The first load has finished once the wait dialog closes.
		waitFor(() -> map.mWaitDialog.isShowing() == false);
		map.findViewById(R.id.tabbutton).performClick();
		// Queues a view message from the old worker while the menu is open.
		map.mWorkerThread.mCallerHandler.obtainMessage(map.MSG_VIEW).sendToTarget();
		// the new worker waits for a camera move, so it sends nothing itself
		map.bCameraInit = false;
		map.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The wait dialog still showing after idling is the sign that the stale MSG_VIEW was not
		// handled.
		assertTrue(map.mWaitDialog.isShowing());
	}

	@Test
	public void slidingMenuOpensClosesAndItsItemsStartTheirJobs() throws Exception
	{
		FriendMapsActivity map = openMap(false);
		FriendMapsActivity.WorkerThread worker = map.mWorkerThread;
		map.findViewById(R.id.tabbutton).performClick();
		assertTrue(map.menu.isMenuShowing());
		map.onBackPressed();
		assertFalse(map.menu.isMenuShowing());
		// Closing the menu replaces the worker thread with a new one.
		assertNotSame(worker, map.mWorkerThread);
		// The home item opens the menu as the tab button does.
		map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(map.menu.isMenuShowing());

		// The items in order are reset setup, share, friend list and history settings, as the
		// checks below show.
		ViewGroup items = (ViewGroup) map.menu.getChildAt(0);
		items.getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof sharedialog);
		items.getChildAt(2).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ListView);
		items.getChildAt(3).performClick();
		assertNotNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnsavehistory));
		items.getChildAt(0).performClick();
		// Item 0 marks setup as undone and returns to the setup screen.
		assertEquals("0", prefs().getString("Setupok", ""));
		assertEquals(SetupSliderActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyBarShowsExactlyTheChosenDaysPositions() throws Exception
	{
		// Midnight today in local time, in seconds, found by formatting today's date and parsing
		// it back.
		long midnight = new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(new Date())).getTime() / 1000;
		new File("sdcard").mkdirs();
		FileWriter history = new FileWriter("sdcard/PublicBadgeHistory.log");
		// Three lines in the service's log format: noon two days ago, noon yesterday and 00:01
		// today.
		history.write((midnight - 36 * 3600) + "|46.0|7.0|0.0|5.0\n" + (midnight - 12 * 3600) + "|47.5|8.5|0.0|5.0\n" + (midnight + 60) + "|48.5|9.5|0.0|5.0\n");
		history.close();
		// With SaveHistory on, the map shows the history bar.
		prefs().edit().putBoolean("SaveHistory", true).commit();
		FriendMapsActivity map = openMap(false);
		assertTrue(map.findViewById(R.id.layHist).isShown());

		// Previous shows yesterday, which holds only the 47.5 point; the point from two days ago
		// is never shown.
		map.findViewById(R.id.cmdPrevHis).performClick();
		assertEquals(1, FriendMapsActivity.hismarkers.size());
		assertEquals(47.5, FriendMapsActivity.hismarkers.get(0).mMark.getPosition().latitude, 0);
		// Next moves back to today, which holds only the 48.5 point.
		map.findViewById(R.id.cmdNextHis).performClick();
		assertEquals(1, FriendMapsActivity.hismarkers.size());
		assertEquals(48.5, FriendMapsActivity.hismarkers.get(0).mMark.getPosition().latitude, 0);
	}

	@Test
	public void noAdFlagIsKept()
	{
		FriendMapsActivity.SetNoAd(RuntimeEnvironment.getApplication(), true);
		assertTrue(FriendMapsActivity.IsNoAd(RuntimeEnvironment.getApplication()));
		// The flag is kept under "noad" in the shared preferences.
		assertTrue(prefs().getBoolean("noad", false));
	}

	@Test
	public void badgesWithNoPositionLeaveTheCameraAsItIs() throws Exception
	{
		FriendMapsActivity map = openMap(false);
		waitFor(() -> map.mWaitDialog.isShowing() == false);
		ShadowLooper.idleMainLooper();
		assertTrue(FriendMapsActivity.markers.isEmpty());
		// With no positions there are no markers and no bounds, so the camera is never moved.
		assertNull(map.bounds);
	}

	@Test
	public void picturesAreRefreshedInTheWeekOfToday() throws Exception
	{
		openMap(false);
		Time now = new Time();
		now.setToNow();
		// The app stores the week it last reloaded pictures. Here that must be the current week.
		waitFor(() -> prefs().getInt("reloadimgweek", 0) != 0);
		assertEquals(now.getWeekNumber(), prefs().getInt("reloadimgweek", 0));
	}
}
