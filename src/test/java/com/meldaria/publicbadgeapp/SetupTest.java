/*
 * Robolectric tests of the launcher screen with ServerRunning's server running. They cover the
 * first display, a successful registration that stores the id, starts GeoService and its alarm and
 * opens the map, and the direct forward once setup is done.
 */
package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.meldaria.publicbadge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(ServerRunning.Runner.class)
public class SetupTest extends ServerRunning
{
	@Test
	public void launcherShowsTheSetupScreen()
	{
		// With no Setupok stored, the screen stays open and shows the form.
		Activity activity = Robolectric.buildActivity(SetupSliderActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.txtNickname).isShown());
		assertTrue(activity.findViewById(R.id.cmdRegister).isShown());
	}

	@Test
	public void nicknameIsRegisteredThenServiceAndMapStart()
	{
		Activity activity = Robolectric.buildActivity(SetupSliderActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtNickname)).setText("Anna");
		// Sharing is left at its default checked state, so registration also starts the service.
		activity.findViewById(R.id.cmdRegister).performClick();

		// The stored id must be the server's numeric id.
		assertTrue(prefs().getString("userid", "").matches("\\d+"));
		assertEquals("1", prefs().getString("Setupok", ""));
		assertEquals(GeoService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The alarm comes from StartBadgeService, because sharing was checked.
		assertTrue(new Alarm().IsScheduled(activity));
		assertEquals(FriendMapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onceSetUpTheLauncherGoesStraightToTheMap()
	{
		// A stored "1" makes onCreate forward to the map before any layout is set.
		prefs().edit().putString("Setupok", "1").commit();
		Activity activity = Robolectric.buildActivity(SetupSliderActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FriendMapsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
