package com.meldaria.publicbadgeapp;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import example.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app-server stand-in for a test class; badges are made through the app's own ServerAccess. */
public abstract class ServerRunning
{
	/**
	 * Robolectric's Android jar holds an old org.apache.http.conn.ssl.SSLSocketFactory that httpclient's
	 * HTTPS scheme can't use, so org.apache.http is taken from httpclient, as on a phone it is the system's.
	 */
	public static class Runner extends RobolectricTestRunner
	{
		public Runner(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
		{
			// org.apache.http is then loaded unchanged from httpclient rather than from the
			// Android jar.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	/**
	 * Static, so one server and one pictures directory serve all tests of a class.
	 */
	static AppServer server;
	static File pictures;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Tests drop badge pictures here for the server to hand out.
		pictures = Files.createTempDirectory("pictures").toFile();
		// 443 is the default HTTPS port.
		server = new AppServer(pictures, 443);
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
		// The name is not escaped, so it must contain no quotes or backslashes.
		assertTrue(acc.postEncServerMessage("posdata.php", "{ \"name\":\"" + name + "\" }"));
		return acc.jObject.getString("id");
	}

	static void post(String id, double lat, double lng)
	{
		// Accuracy is always 12. MapTest's snippet expects "12 meters".
		assertTrue(new ServerAccess().postEncServerMessage("posdata.php", "{ \"id\":\"" + id + "\", \"lat\":\"" + lat + "\", \"lng\":\"" + lng + "\", \"accur\":\"12\" }"));
	}

	/** Runs the main loop, as the phone would, until the condition holds; at most 15 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (condition.getAsBoolean() == false)
		{
			// Fails the test once 15 seconds have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			// The pause gives background threads time to answer.
			Thread.sleep(50);
		}
	}
}
