package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;

import com.meldaria.publicbadge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ServerRunning.Runner.class)
public class ShareTest extends ServerRunning
{
	/* shares through the dialog and returns the badge link of the share chooser */
	static String share(Activity activity, boolean expiry) throws InterruptedException
	{
		// The dialog reads the stored "userid", so tests set it first.
		SetupSliderActivity.ShareID(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(expiry ? R.id.optexpiry : R.id.optownid)).setChecked(true);
		dialog.findViewById(R.id.okButton).performClick();
		// the server is asked off the UI thread, so the click returns before the answer is shared
		assertNull(shadowOf(activity).peekNextStartedActivity());
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, which carries the link as its text.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void expiryMakesATemporaryBadgeOnTheServer() throws Exception
	{
		String own = register("Anna");
		prefs().edit().putString("userid", own).commit();
		String link = share(Robolectric.buildActivity(Activity.class).setup().get(), true);
		// Expiry makes a separate temporary badge, so the shared id is never the own one.
		assertTrue(link.matches("http://www.app-server.example/sharebadge.php\\?user1=\\d+"));
		assertNotEquals(own, link.substring(link.indexOf('=') + 1));
	}

	@Test
	public void ownIdWithExactPositionIsSharedWithoutAServerCall() throws Exception
	{
		// an id the server does not know: a call would be refused and nothing shared
		prefs().edit().putString("userid", "4242").commit();
		// The stored id goes into the link as it is.
		assertEquals("http://www.app-server.example/sharebadge.php?user1=4242", share(Robolectric.buildActivity(Activity.class).setup().get(), false));
	}
}
