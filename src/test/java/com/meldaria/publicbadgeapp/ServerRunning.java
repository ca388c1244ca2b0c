package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import example.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app-server stand-in for a test class; badges are made through the app's own ServerAccess. */
public abstract class ServerRunning
{
	static AppServer server;
	static File pictures;

	@BeforeClass
	public static void startServer() throws Exception
	{
		pictures = Files.createTempDirectory("pictures").toFile();
		server = new AppServer(pictures, 80);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Widgetuserdetails", 0);
	}

	static String register(String name) throws Exception
	{
		ServerAccess acc = new ServerAccess();
		assertTrue(acc.postEncServerMessage("posdata.php", "{ \"name\":\"" + name + "\" }"));
		return acc.jObject.getString("id");
	}

	static void post(String id, double lat, double lng)
	{
		assertTrue(new ServerAccess().postEncServerMessage("posdata.php", "{ \"id\":\"" + id + "\", \"lat\":\"" + lat + "\", \"lng\":\"" + lng + "\", \"accur\":\"12\" }"));
	}

	/** Runs the main loop, as the phone would, until the condition holds; at most 15 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (condition.getAsBoolean() == false)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
