/*
 * Robolectric tests of the location service and what starts or stops it, run against
 * ServerRunning's server. They feed a simulated fix through Robolectric's LocationManager and
 * check the stored, logged and posted position. They also check how the settings screen cleans bad
 * input and restarts the service, and how boot, Wi-Fi and the alarm start or stop GeoService
 * according to the sharing flag.
 */
package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.meldaria.publicbadge.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(ServerRunning.Runner.class)
public class ServiceTest extends ServerRunning
{
	/**
	 * The test application and its shadowed LocationManager are shared by every test in this
	 * class.
	 */
	Application app = RuntimeEnvironment.getApplication();
	LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void positionIsStoredLoggedAndPostedUntilTheServiceStops() throws Exception
	{
		String own = register("Anna");
		String other = register("Ben");
		File history = new File("sdcard/PublicBadgeHistory.log");
		history.getParentFile().mkdirs();
		// The file is opened in append mode, so it is emptied first to hold exactly one line.
		history.delete();
		prefs().edit().putString("userid", own).putBoolean("SaveHistory", true).commit();
		// Only create() runs, which is enough to register the listener with the chosen provider.
		ServiceController<GeoService> service = Robolectric.buildService(GeoService.class).create();

		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.25);
		location.setLongitude(9.5);
		location.setAltitude(300);
		location.setAccuracy(7);
		// No provider is set, so the default network provider receives the simulated fix.
		shadowOf(locations).simulateLocation(location);
		ShadowLooper.idleMainLooper();

		assertEquals(48.25f, prefs().getFloat("lastLat", 0), 0);
		assertEquals(9.5f, prefs().getFloat("lastLng", 0), 0);
		// The log line must match epoch seconds followed by the fix's values in order.
		assertTrue(Files.readString(history.toPath()).matches("\\d+\\|48.25\\|9.5\\|300.0\\|7.0\n"));
		ServerAccess othersMap = new ServerAccess();
		// Seen from Ben's side, Anna's badge appears as id0 with her posted latitude.
		assertTrue(othersMap.getServerData("badge.php?user1=" + other + "&user2=" + own + "&type=json"));
		assertEquals(own, othersMap.jObject.getString("id0"));
		assertEquals("48.25", othersMap.jObject.getString("lat0"));

		service.destroy();
		// Destroying the service must leave no listener registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void settingsFallBackAndTheRestartedServiceUsesThem()
	{
		MainWidgetDialogActivity settings = Robolectric.buildActivity(MainWidgetDialogActivity.class).setup().get();
		// Network location is the default choice.
		assertTrue(((RadioButton) settings.findViewById(R.id.optusenet)).isChecked());
		((EditText) settings.findViewById(R.id.txtRefresh)).setText("soon");
		((EditText) settings.findViewById(R.id.approxmeters)).setText("0");
		((RadioButton) settings.findViewById(R.id.optusegps)).setChecked(true);
		settings.findViewById(R.id.w_dismiss_btn).performClick();

		// A non-numeric refresh falls back to "3" minutes, and a distance of 0 is stored as 1.
		assertEquals("3", prefs().getString("refreshval", ""));
		assertEquals(1, prefs().getInt("approxmeters", 0));
		assertTrue(prefs().getBoolean("usegps", false));
		// Saving stops the running service and then starts it again.
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Robolectric.buildService(GeoService.class).create();
		List<LocationRequest> gps = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
		// The new service requests GPS every 3 * 60 * 1000 = 180000 ms with a minimum distance of
		// 1 metre, and makes no network request.
		assertEquals(3 * 60 * 1000, gps.get(0).getIntervalMillis());
		assertEquals(1, gps.get(0).getMinUpdateDistanceMeters(), 0);
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	/**
	 * Sends a boot broadcast, then a Wi-Fi connected one, and idles the looper so the receivers
	 * run.
	 */
	void sendBootAndWifi()
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bootAndWifiStartTheServiceAndTheAlarmKeepsItWhileSharingIsOn()
	{
		sendBootAndWifi();
		// Two start requests for GeoService are expected after the two broadcasts.
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Sharing defaults to on, so the fired alarm starts the service again.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withSharingOffNothingStartsAndTheAlarmStopsTheService()
	{
		// Schedules the alarm, then clears the start log so that only later starts are counted.
		SetupSliderActivity.StartBadgeService(app);
		shadowOf(app).clearStartedServices();
		prefs().edit().putBoolean("ServceIsStarted", false).commit();
		sendBootAndWifi();
		// With sharing off, neither broadcast starts the service.
		assertNull(shadowOf(app).getNextStartedService());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// With sharing off, the alarm stops GeoService and cancels itself.
		assertEquals(GeoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void historySwitchStoresSaveHistory()
	{
		FriendMapsActivity.oncmdhistoryClick(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		((CompoundButton) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnsavehistory)).setChecked(true);
		// Checking the switch writes SaveHistory at once, without any confirm button.
		assertTrue(prefs().getBoolean("SaveHistory", false));
	}
}
