/*
 * Gathers device and app facts into a fixed-order query string with keys a through p, and can add
 * a separate r parameter holding a random id. buildQueryParams has to run first because it stores
 * the Context, TelephonyManager and ConnectivityManager in static fields. getVersionName,
 * getScreenResolution, getDeviceId and getAndroidId dereference that stored context, and the
 * telephony and network getters read the stored managers. The SDK level is read from
 * android.os.SystemProperties through reflection, and the class and method are cached in static
 * fields.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public class DeviceInfo {

	private static TelephonyManager telephonyManager;
	private static Context context;
	private static ConnectivityManager connectivityManager;

	private static Class<?> systemPropertiesClass = null;
	private static Method getIntMethod = null;

	/**
	 * Returns def unchanged when the reflective setup left getIntMethod null or the invoke throws,
	 * because the exception is caught before def is reassigned.
	 */
	public static int getSystemPropertyInt(String name, int def) {
		initSystemProperties();
		try {
			def = ((Integer) getIntMethod.invoke(systemPropertiesClass, name, def));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	public static String getVersionName() {
		String str = null;
		try {
			str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log(e.toString());
		}
		return str;
	}

	public static String buildQueryParams(Context ct, TelephonyManager teleManager,
			ConnectivityManager connManager) {
		// These assignments are the only writes to the shared static fields, so every later getter
		// sees the objects from the most recent call.
		context = ct;
		telephonyManager = teleManager;
		connectivityManager = connManager;

		// log has an empty body, so these lines only evaluate each getter once; the builder below
		// calls every getter again.
		log("versionName:" + getVersionName());
		log("sdkVersion:" + getSdkVersion());
		log("sysResolution:" + getScreenResolution());
		log("phoneType:" + getPhoneModel());
		log("channel:" + getChannel());
		log("imei:" + getDeviceId());
		log("imsi:" + getImsi());
		log("channelFirstInstalled:" + getChannelFirstInstalled());
		log("networkType:" + getNetworkType());
		log("randomID:" + getRandomId());

		StringBuilder sb = new StringBuilder();
		// Keys go in order a..p. d is always empty, and e, g, m and n are literals. Each getter's
		// result is appended as returned, with no encoding step.
		sb.append("a=").append(getProtocolVersion()).append("&b=").append(ct.getPackageName()).
		append("&c=").append(getVersionName()).append("&d=").append("").append("&e=").append("Android").
		append("&f=").append(getSdkVersion()).append("&g=").append("zh_CN").append("&h=").
		append(getScreenResolution()).append("&i=").append(getPhoneModel()).append("&j=").
		append(getChannel()).append("&k=").append(getDeviceId()).append("&l=").append(getImsi()).
		append("&m=").append("460").append("&n=").append("00").
		append("&o=").append(getChannelFirstInstalled()).append("&p=").append(getNetworkType());
		return sb.toString();
	}

	/**
	 * A null prefix yields an empty string, not just the r parameter.
	 */
	public static String appendRandomId(String preString) {
		return preString != null ? preString + "&r=" + getRandomId() : "";
	}

	/**
	 * Returns true when every character equals c, and also for null or empty input because the
	 * loop never runs; "000" with '0' gives true, "010" gives false at index 1.
	 */
	public static boolean isRepeatedChar(String str, char c) {
		boolean result = true;
		if (str != null) {
			int length = str.length();
			for (int i = 0; i < length; i++) {
				if (str.charAt(i) != c) {
					result = false;
					break;
				}
			}

		}
		return result;
	}

	public static String getProtocolVersion() {
		return "2";
	}

	public  static void log(String str) {
	}

	public static int getSdkVersion() {
		// -1 comes back when the reflective lookup is unavailable or fails.
		return getSystemPropertyInt("ro.build.version.sdk", -1);
	}

	public static String getScreenResolution() {
		Configuration cfg  = context.getResources().getConfiguration();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String result = "";
		// In landscape the height is written first, so the string keeps portrait order: metrics
		// 1920 wide and 1080 high in landscape give 1080x1920.
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) { //landscape 横屏与竖屏与系统当前屏幕是否旋转有关系
			result = Integer.toString(dm.heightPixels) + "x" + Integer.toString(dm.widthPixels);
		} else {
			result = Integer.toString(dm.widthPixels) + "x" + Integer.toString(dm.heightPixels);
		}
		return result;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * Fallback order: telephony id, but the Android ID if that id is all '0'; with no telephony
	 * id, the Wi-Fi MAC when connection info exists, otherwise the Android ID.
	 */
	public static String getDeviceId() {
		String deviceId = (telephonyManager != null) ? telephonyManager.getDeviceId(): null;
		if (deviceId != null) {
			if (isRepeatedChar(deviceId, '0')) {
				deviceId = getAndroidId();
			}
		}
		else {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null) {
					// Returns here even when getMacAddress yields null, so the Android ID is not
					// tried on this path.
					return info.getMacAddress();
				}
			}
			deviceId = getAndroidId();
		}
		return deviceId;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getImsi() {
		String imsi = (telephonyManager != null) ? telephonyManager.getSubscriberId(): null;
		if (imsi != null) {
			return imsi;
		} else {
			// fixed placeholder IMSI when none is available
			return "310260000000000";
		}
	}
	public static String getChannelFirstInstalled() {
		return "";
	}
	public static String getChannel() {
		return "";
	}

	/**
	 * 0 means no manager was supplied, -1 means no active network, and any other value is the
	 * active network's type constant.
	 */
	public static int getNetworkType() {
		int result ;
		if (connectivityManager == null) {
			result = 0;
		} else if (connectivityManager.getActiveNetworkInfo() != null) {
			result = connectivityManager.getActiveNetworkInfo().getType();
		} else {
			result = -1;
			log("getNetworkType error!!!");
		}
		return result;
	}
	/**
	 * The suffix is 0..9999 without zero padding, so the length varies: clock value 123 with
	 * suffix 42 gives "12342".
	 */
	public static String getRandomId() {
		double random = Math.random();
		int randomSuffix = (int)(random * 10000);
		return String.valueOf(System.currentTimeMillis()) + String.valueOf(randomSuffix);
	}

	/**
	 * If forName fails, both fields stay null and the next call retries. If only getDeclaredMethod
	 * fails, the class stays cached with getIntMethod null, and getSystemPropertyInt then returns
	 * its default.
	 */
	private static void initSystemProperties() {
		try {
			if (systemPropertiesClass == null) {
				systemPropertiesClass = Class.forName("android.os.SystemProperties");
				getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt",new Class[] { String.class, Integer.TYPE });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
