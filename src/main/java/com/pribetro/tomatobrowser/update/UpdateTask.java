/*
 * Asks a remote server whether a newer app version exists. The constructor reads the version code,
 * version name, "channel" manifest meta-data and locale language once. buildCheckUrl puts these
 * values into a GET query. checkUpdate sends that query on a new thread, parses the one-line JSON
 * reply and reports the result to an UpdateCheckListener.
 */
package com.pribetro.tomatobrowser.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.pribetro.tomatobrowser.util.Logger;

import org.json.JSONObject;

public class UpdateTask {

	public static String TAG = "UpdateTask";
	public static String EMPTY = "";
	private final String checkUrl = "https://www.vendor.example/v1/update/check.do";
	Context context;
	String language = EMPTY;
	/**
	 * Stays -1 when the package lookup fails.
	 */
	int versionCode = -1;
	String versionName = EMPTY;
	String channel = EMPTY;

	public UpdateTask(Context context) {
		this.context = context;
		versionCode = getVersionCode(this.context);
		versionName = getVersionName(this.context);
		channel = getChannel(this.context);
		language = getLanguage(this.context);
	}

	public String getLanguage(Context context) {

		// Only the language part of the locale, e.g. "en", without the country.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public String getChannel(Context context) {
		ApplicationInfo appInfo = null;
		try {

			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		// Reads the "channel" entry from the application's manifest meta-data.
		return appInfo.metaData.getString("channel");
	}

	public int getVersionCode(Context context) {
		int versionCode = -1;
		try {

			// Looks up a fixed package name rather than context.getPackageName().
			versionCode = context.getPackageManager().getPackageInfo(
					"com.pribetro.tomatobrowser", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, e.getMessage());
		}

		return versionCode;

	}

	public String getVersionName(Context context) {
		String versionName = EMPTY;
		try {

			versionName = context.getPackageManager().getPackageInfo(
					"com.pribetro.tomatobrowser", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, e.getMessage());
		}

		return versionName;
	}

	public String buildCheckUrl() {
		// Values are appended as they are, and versionCode is not part of the query.
		return this.checkUrl + "?os=android" + "&source=" + channel
				+ "&version=" + versionName + "&language="+language;
	}

	public void checkUpdate(final UpdateCheckListener listener) {
		final UpdateTask that = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Prepares a message queue for this worker thread, but Looper.loop is never
				// called.
				Looper.prepare();
				HttpURLConnection connection = null;

				try {

					URL url = new URL(that.buildCheckUrl());
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					// a request body would turn the GET into a POST
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
					connection.connect();
					InputStreamReader input = new InputStreamReader(
							connection.getInputStream());
					BufferedReader buffer = new BufferedReader(input);
					String inputLine = null;

					// Only the first line of the reply is read, so the whole JSON object must
					// arrive on one line.
					inputLine = buffer.readLine();
					buffer.close();
					JSONObject result = new JSONObject(inputLine);
					// An update is reported only when "code" is the string "200" and data.update
					// equals "yes" in any letter case. Every other reply gives false with null
					// data.
					if (result != null && result.getString("code").equals("200")) {
						if (result.getJSONObject("data").getString("update")
								.equalsIgnoreCase("yes")) {
							// The listener runs on this worker thread, not on the caller's thread.
							listener.onUpdateChecked(true,
									result.getJSONObject("data"));
						} else {

							listener.onUpdateChecked(false, null);
						}

					} else {

						listener.onUpdateChecked(false, null);
					}

				} catch (Exception e) {
					// Failures such as network errors or a missing JSON key also report false with
					// null data.
					e.printStackTrace();

					listener.onUpdateChecked(false, null);

				} finally {
					// Runs on both the success and the failure path once a connection object
					// exists.
					if (connection != null) {
						connection.disconnect();
					}
				}

			}

		}).start();
	}
}
