/*
 * Robolectric tests of three failure paths: the map's request with no server, registration with a
 * blank nickname, and sharing with a zero-hour expiry. The class uses ServerRunning's runner but
 * does not extend ServerRunning, so startServer never runs. Each test checks the toast text and
 * that nothing was stored or started.
 */
package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.meldaria.publicbadge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Error paths of the map, setup and sharing; no app server runs here. */
@RunWith(ServerRunning.Runner.class)
public class ErrorPathsTest
{
	@Test
	public void mapShowsTheErrorTextWhenTheServerDoesNotAnswer() throws Exception
	{
		// An id is needed so the map sends a request, which then fails because no server is
		// running.
		ServerRunning.prefs().edit().putString("userid", "1001").commit();
		ActivityController<FriendMapsActivity> controller = Robolectric.buildActivity(FriendMapsActivity.class).setup();
		// waitFor keeps idling the main looper until the error toast arrives, for at most 15
		// seconds.
		ServerRunning.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		controller.pause().stop().destroy();
	}

	@Test
	public void emptyNicknameIsRefusedAndNothingIsStored()
	{
		Activity setup = Robolectric.buildActivity(SetupSliderActivity.class).setup().get();
		((EditText) setup.findViewById(R.id.txtNickname)).setText("  ");
		// The nickname trims to empty, so the click stops before any server call.
		setup.findViewById(R.id.cmdRegister).performClick();
		assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
		// The userid key must be absent, not merely empty, to show the commit never ran.
		assertFalse(ServerRunning.prefs().contains("userid"));
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	@Test
	public void zeroExpiryIsRefusedAndNothingIsShared()
	{
		ServerRunning.prefs().edit().putString("userid", "1001").commit();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SetupSliderActivity.ShareID(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.optexpiry)).setChecked(true);
		((NumberPicker) dialog.findViewById(R.id.hour)).setValue(0);
		// Expiry is chosen with zero hours. The toast text below must match the app's string
		// exactly.
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals("Invalid Exipry..", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
