/*
 * Picks the launch activity by comparing each MAIN/LAUNCHER entry's label with the application's
 * label, then has Robolectric create, start and resume it. The main looper is drained before the
 * window is read. The text walk and the PNG both start from the decor view, so they cover the
 * whole window.
 */
package com.meldaria.publicbadgeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: launches the app as the home screen would, through the manifest's
 * MAIN/LAUNCHER intent, prints the texts the screen shows and saves it as target/start.png.
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		String launcherName = null;
		for (ResolveInfo info : pm.queryIntentActivities(launch, 0))
		{
			// the home screen's icons; the app's own is the one with the app's label
			System.out.println("Home screen icon: " + info.loadLabel(pm) + " -> " + info.activityInfo.name);
			// If no label matches, launcherName stays null and the lines below throw; if several
			// match, the last one wins.
			if (info.loadLabel(pm).equals(context.getApplicationInfo().loadLabel(pm)))
			{
				launcherName = info.activityInfo.name;
			}
		}
		// The same intent is handed to the activity with the chosen class set.
		launch.setClassName(context, launcherName);
		Class<? extends Activity> launcher = Class.forName(launcherName).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs tasks that setup posted to the main looper, so the texts and the picture show the
		// settled screen.
		ShadowLooper.idleMainLooper();

		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(decor);
		// The size comes from setup's layout; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png");
	}

	private void print(View view)
	{
		// The return comes before the child loop, so a hidden view's whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// An empty text prints its hint in parentheses, or "(null)" when there is no hint.
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		// The instanceof check in the condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
