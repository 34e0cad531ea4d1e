/*
 * Checks DeviceInfo's query string and identifiers, and NetworkHelper's device id, network name,
 * kind and generation. The expected values are set on Robolectric's TelephonyManager and
 * ConnectivityManager shadows, using the application built by SpeechExample.host with no audio.
 */
package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evrovan.speech.encode.NetworkHelper;
import com.evrovan.speech.example.SpeechExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void queryParamsAndNetworkHelperGiveTheDevicesValues() {
        Application app = SpeechExample.host(new short[0], 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        String params = DeviceInfo.buildQueryParams(app, tm, cm);
        // Fields a to p are checked in order. m=460 and n=00 are the first three and next two
        // digits of the subscriber id, and p is the Wi-Fi connectivity type.
        assertTrue(params, params.startsWith("a=2&b=com.gamedo.tianshuOL.uc&c=1.0&d=&e=Android&f="));
        assertTrue(params, params.endsWith("&g=zh_CN&h=320x470&i=" + Build.MODEL
                + "&j=&k=356938035643809&l=460001234567890&m=460&n=00&o=&p=" + ConnectivityManager.TYPE_WIFI));
        // The appended id must be at least 14 digits and end the string.
        assertTrue(DeviceInfo.appendRandomId(params).matches(".*&r=\\d{14,}"));

        NetworkHelper helper = new NetworkHelper(tm, cm, app);
        assertEquals("356938035643809", helper.getDeviceId());
        assertEquals("wifi", helper.getNetworkName());
        assertEquals(0, helper.getNetworkKind(helper.getNetworkName()));
    }

    @Test
    public void deviceIdFallsBackWhenTheModemHasNone() {
        Application app = SpeechExample.host(new short[0], 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // An all-zero modem id must give way to ANDROID_ID, and a null ConnectivityManager must
        // give network type 0.
        shadowOf(tm).setDeviceId("000000000000000");
        DeviceInfo.buildQueryParams(app, tm, null);
        assertEquals("a1b2c3d4e5f6", DeviceInfo.getDeviceId());
        assertEquals("310260000000000", DeviceInfo.getImsi());
        assertEquals(0, DeviceInfo.getNetworkType());

        // With the id "12AB", NetworkHelper must return Build.SERIAL instead.
        shadowOf(tm).setDeviceId("12AB");
        NetworkHelper helper = new NetworkHelper(tm, null, app);
        assertEquals(Build.SERIAL, helper.getDeviceId());
    }

    @Test
    public void networkKindsAndGenerations() {
        Application app = SpeechExample.host(new short[0], 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkHelper helper = new NetworkHelper(tm, null, app);
        // With no ConnectivityManager, the name is "mobile-" plus the telephony network type.
        // Kinds map LTE to 3, HSPA to 2, GPRS to 1 and unknown names to -1.
        assertEquals("mobile-" + helper.getNetworkType(), helper.getNetworkName());
        assertEquals(3, helper.getNetworkKind("mobile-" + TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(2, helper.getNetworkKind("mobile-" + TelephonyManager.NETWORK_TYPE_HSPA));
        assertEquals(1, helper.getNetworkKind("mobile-" + TelephonyManager.NETWORK_TYPE_GPRS));
        assertEquals(-1, helper.getNetworkKind("unknown"));
        // Generation 3 maps to a 16000 Hz sample rate, and the generation 2 reported for LTE maps
        // to 8000 Hz.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(3, helper.getNetworkGeneration());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(2, helper.getNetworkGeneration());
        assertEquals(16000, SampleRateMapper.getSampleRate(3));
        assertEquals(8000, SampleRateMapper.getSampleRate(helper.getNetworkGeneration()));
    }
}
