/*
 * Makes blocking HTTPS calls to one fixed server, with a new client and timeouts on each call.
 * Results are not returned directly. They are left in the public fields jObject, sMessage, bOk and
 * sHttpError, which the caller reads after the call returns. The fields are not synchronized, so
 * one instance should serve one request at a time, as sharedialog does with a fresh instance.
 */
package com.meldaria.publicbadgeapp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerAccess
{
	/**
	 * Holds the last parsed JSON reply; later calls overwrite it.
	 */
	public JSONObject jObject = null;
	public String sMessage = "";
	public String sHttpError = "";
	/**
	 * The server's own "ok" verdict, kept apart from the transport result each method returns.
	 */
	boolean bOk = false;

	/**
	 * Returns true when the request, read and JSON parse all succeed. bOk then holds the server's
	 * verdict and sMessage its "msg".
	 */
	public boolean getServerData(String sPage)
	{
		boolean bret = true;
		sHttpError = "Generic Error";

		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 20 s and each socket read up to 15 s.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			String sURL = "https://www.app-server.example/" + sPage;
			HttpGet httpget = new HttpGet(sURL);

			HttpResponse httpResponse = httpClient.execute(httpget);

			HttpEntity httpEntity = httpResponse.getEntity();

			String output = EntityUtils.toString(httpEntity);

			// The reply must be a JSON object with "msg" and "ok". Otherwise a JSONException lands
			// in the catch and the method returns false.
			jObject = new JSONObject(output);

			sMessage = jObject.getString("msg");

			bOk = jObject.getBoolean("ok");

		}
		catch (Exception e)
		{
			sHttpError = "Error: " + e.getMessage();
			Log.w("PublicBadge", "HTTP Error: " + e);
			bret = false;
		}
		return bret;
	}

	/**
	 * Returns a stream over the fully buffered reply body, or null on failure, with sHttpError
	 * holding the reason. On success sHttpError is "OK" and bOk is true.
	 */
	public InputStream getServerimage(String sID)
	{
		InputStream is = null;
		sHttpError = "Generic Error";

		bOk = false;

		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			String sURL = "https://www.app-server.example/getimg.php?user=" + sID;
			HttpGet httpget = new HttpGet(sURL);

			HttpResponse httpResponse = httpClient.execute(httpget);

			HttpEntity httpEntity = httpResponse.getEntity();

			/*
			 * Since HttpEntity can provide InputStream only once we’ll read its content into BufferedHttpEntity and provide that instead. It might lead to some overhead on memory and freeing objects but it makes whole thing much easier.
			 */
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);

			// These fields are set before the stream is obtained.
			sHttpError = "OK";
			bOk = true;

			is = bufHttpEntity.getContent();

		}
		catch (Exception e)
		{
			sHttpError = "Error: " + e.getMessage();
			Log.w("PublicBadge", "HTTP Error: " + e);
		}
		return is;
	}

	/**
	 * The lint suppression covers StrictMode, which the version check below only touches on
	 * Gingerbread and later.
	 */
	@SuppressLint("NewApi")
	public boolean postEncServerMessage(String sPage, String sdata)
	{
		boolean bret = true;

		sHttpError = "Generic Error";

		bOk = false;

		// permitAll lets the calling thread do network work under StrictMode, and the policy stays
		// on that thread after the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		MCrypt mcrypt = new MCrypt();

		try
		{
			byte[] encrypted;

			// sdata is turned into bytes with the platform default charset, and the bytes MCrypt
			// returns are posted unchanged as the request body.
			encrypted = mcrypt.encrypt(sdata.getBytes());

			HttpParams httpParameters;
			httpParameters = new BasicHttpParams();
			// This call allows longer timeouts than the GET calls: 30 s to connect and 25 s per
			// read.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 25000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			String sURL = "https://www.app-server.example/" + sPage;
			HttpPost httppost = new HttpPost(sURL);
			httppost.setEntity(new ByteArrayEntity(encrypted));

			HttpResponse httpResponse = httpClient.execute(httppost);

			HttpEntity httpEntity = httpResponse.getEntity();

			String output = EntityUtils.toString(httpEntity);

			jObject = new JSONObject(output);

			sMessage = jObject.getString("msg");

			bOk = jObject.getBoolean("ok");

		}
		catch (Exception e)
		{
			sHttpError = "Error:" + e.getMessage();
			Log.w("PublicBadge", "HTTP Error: " + e);
			// Any failure, including encryption or JSON parsing, returns false and leaves the
			// reason in sHttpError.
			bret = false;
		}
		return bret;
	}
}
