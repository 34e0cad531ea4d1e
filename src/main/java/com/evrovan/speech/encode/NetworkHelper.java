/*
 * Collects device and network facts for a recording session: a device identifier, the active
 * connection's name, and integer codes for mobile generation and kind. getNetworkName reads the
 * active connection type from the ConnectivityManager and, for mobile links, appends the raw
 * telephony network type, giving names such as "wifi" or "mobile-13". getNetworkKind parses that
 * same name back into a coarse code. getDeviceId falls back from the telephony identifier to a
 * system value and finally to random digits, recording that last case in idGenerated. Most methods
 * that read a manager return a fixed default when it is null.
 */
package com.evrovan.speech.encode;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Random;
import java.util.regex.Pattern;

public class NetworkHelper {

	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private Context context;
	/**
	 * Set to 1 only by getDeviceId when it has to make up a random identifier; it stays 0
	 * otherwise and is never reset.
	 */
	private int idGenerated = 0;

	public NetworkHelper(TelephonyManager telephonyManager,
			ConnectivityManager connectivityManager, 
			Context context) {
		this.telephonyManager = telephonyManager;
		this.connectivityManager = connectivityManager;
		this.context = context;
	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED; a null manager, a
	 * null array or any exception while reading yields false.
	 */
	public static boolean isNetworkConnected(ConnectivityManager cm) {
		if (cm != null) {
			try {
				NetworkInfo[] info = cm.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	private boolean isValidDeviceId(String deviceId) {
		if (deviceId == null) {
			return false;
		} 
		
        // Accepts three shapes in turn: exactly 15 decimal digits, 14 hex characters starting with
        // A–F, or 8 hex characters or 11 decimal digits. The hex tests ignore case, so
        // "a0000012345678" passes the second one.
        boolean matches = Pattern.compile("\\d{15}").matcher(deviceId).matches();

        if (!matches) {
                matches = Pattern.compile("[A-F][0-9A-F]{13}",
                                Pattern.CASE_INSENSITIVE).matcher(deviceId).matches();
                if (!matches) {
                        matches = Pattern.compile("([0-9A-F]{8})|\\d{11}",
                                        Pattern.CASE_INSENSITIVE).matcher(deviceId).matches();
                }
        }
        return matches;
	}
	
	public int getIdGenerated() {
		return this.idGenerated;
	}
	
	/**
	 * Maps a name from getNetworkName to a code: -1 for null, empty, "unknown" or anything
	 * unrecognised, 0 for "wifi", and 1, 2 or 3 for "mobile-N" depending on N.
	 */
	public int getNetworkKind(String netWorkName) {
		if (netWorkName == null) {
			return -1;
		}
		
		int length = netWorkName.length();
		
		if (length == 0 || netWorkName.equals("unknown")) {
			return -1;
		}
		if (netWorkName.equals("wifi")) {
			return 0;
		}
		
		// The length test keeps substring(0, 7) in range and needs at least one character after
		// the prefix. "mobile-13" parses to 13, NETWORK_TYPE_LTE, and gives 3. A non-numeric
		// suffix makes parseInt throw NumberFormatException out of this method.
		if (length > 7) {
			if (netWorkName.substring(0, 7).equals("mobile-")) {
				int type = Integer.parseInt(netWorkName.substring(7,
						netWorkName.length()), 10);
				
				switch (type) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:	
					return 2;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return 3;
				default:
					// Any mobile type not listed above, including NETWORK_TYPE_UNKNOWN, lands
					// here.
					return 1;
				}
				
			}
		}
		
		return -1;
	}

	/**
	 * Tries the telephony device id first. With no telephony manager, or an id that fails
	 * isValidDeviceId, it reads ANDROID_ID on API level 8 and below, or Build.SERIAL through
	 * reflection above that.
	 */
	public String getDeviceId() {
		String deviceId = null;
		boolean bGetFail = true;

		if (telephonyManager != null) {
			deviceId = telephonyManager.getDeviceId();
			bGetFail = false;
		}

		if (bGetFail || !isValidDeviceId(deviceId)) {
			if (Build.VERSION.SDK_INT <= 8) {
				deviceId = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} else {
				try {
					Class<?> androidOsBuild = Class.forName("android.os.Build");
					deviceId = (String) androidOsBuild.getField("SERIAL")
							.get(androidOsBuild);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					deviceId = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					deviceId = null;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					deviceId = null;
				} catch (SecurityException e) {
					e.printStackTrace();
					deviceId = null;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					deviceId = null;
				}
			}

			// Null, empty or one fixed ANDROID_ID value is replaced by 15 random decimal digits
			// seeded from nanoTime.
			if (deviceId == null || deviceId.length() == 0
					|| deviceId.equalsIgnoreCase("9774d56d682e549c")) {
				Random r = new Random(System.nanoTime());
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 15; i++) {
					sb.append(String
							.valueOf(Math.abs(r.nextInt()) % 10));
				}
				deviceId = sb.toString();
				idGenerated = 1;
			}
		}
		return deviceId;
	}

	/**
	 * Buckets the telephony type into the code VoiceRecorder passes to SampleRateMapper. The six
	 * listed UMTS, HSPA and EVDO types give 3, NETWORK_TYPE_UNKNOWN gives 0, and every other type
	 * or a null manager gives 2.
	 */
	public int getNetworkGeneration() {
		int networkType = 2;
		if (telephonyManager != null) {
			switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				networkType = 0;
				break;
			default:
				networkType = 2;
			}
		}
		return networkType;
	}

	/**
	 * Returns the raw TelephonyManager constant, or 2 with no manager; getNetworkKind maps a
	 * "mobile-2" name to 1.
	 */
	public int getNetworkType() {
		if (telephonyManager == null) {
			return 2;
		}
		return telephonyManager.getNetworkType();
	}

	public int getActiveNetworkType() {
		if (connectivityManager == null) {
			// 0 equals ConnectivityManager.TYPE_MOBILE, so with no ConnectivityManager
			// getNetworkName reports a mobile link. It gives "mobile-2" when the telephony manager
			// is also null. A -1 result means no active network, which getNetworkName reports as
			// "unknown".
			return 0;
		}
		return connectivityManager.getActiveNetworkInfo() != null ? connectivityManager
				.getActiveNetworkInfo().getType() : -1;
	}

	public String getNetworkName() {
		int activeNetType = getActiveNetworkType();
		String netName = "unknown";
		if (activeNetType == ConnectivityManager.TYPE_WIFI) {
			netName = "wifi";
		} else if (activeNetType == ConnectivityManager.TYPE_MOBILE) {
			// The suffix is the raw telephony constant, which lets getNetworkKind recover the type
			// from the name.
			netName = "mobile-" + getNetworkType();
		}
		return netName;
	}
}
