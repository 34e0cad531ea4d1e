/*
 * Provides network helpers through one application-wide instance. It reports the active connection
 * type, uses a HEAD request to decide whether a package is small enough to download in the
 * foreground, and GETs a JSON answer from a URL held in a string resource, turning every failure
 * into KukaException.
 */
package com.u3u2.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelp {
	public static final int NET_NONE = 0;
	public static final int NET_MOBILE = 1;
	public static final int NET_WIFI = 2;
	/** A package over this size is downloaded by UpdateService in the background. */
	public static final int FOREGROUND_MAX_BYTES = 2 * 1024 * 1024;

	private static HttpHelp instance;
	private final Context context;

	public static class KukaException extends Exception {
		public KukaException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private HttpHelp(Context context) {
		this.context = context;
	}

	public static synchronized HttpHelp getInstance(Context context) {
		if (instance == null) {
			// Keeping the application Context stops the singleton from retaining the caller's
			// activity; later calls ignore their context argument.
			instance = new HttpHelp(context.getApplicationContext());
		}
		return instance;
	}

	/** 0 with no network, 1 on mobile data, 2 on Wi-Fi. */
	public int checkNetState() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected, for example one still connecting, counts as
		// none.
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}

	/** True when the package at url has a known size of at most FOREGROUND_MAX_BYTES. */
	public boolean isDownLoadForgound(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("HEAD");
		try {
			int length = conn.getContentLength();
			// An unknown length (-1) gives false. For example, 1048576 bytes is foreground, while
			// 3145728 is not.
			return length > 0 && length <= FOREGROUND_MAX_BYTES;
		} finally {
			conn.disconnect();
		}
	}

	/** GETs the URL held in the string resource and returns its answer as JSON. */
	public JSONObject commonGetUrlRequest(int stringResId) throws KukaException {
		String url = context.getString(stringResId);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			try {
				// getResponseCode sends the request; any status other than 200 becomes a
				// KukaException carrying the URL and the status.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new KukaException(url + " answered " + conn.getResponseCode(), null);
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// The whole body is decoded as UTF-8 and must parse as a single JSON object.
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// A status KukaException is neither an IOException nor a JSONException, so it passes
			// through these catches unchanged.
			throw new KukaException(url + " failed", e);
		} catch (JSONException e) {
			throw new KukaException(url + " gave no JSON", e);
		}
	}
}
