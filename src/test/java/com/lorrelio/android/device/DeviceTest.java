/*
 * Robolectric tests for the static device, network, locale, app, keychain and install-id queries.
 * Each test builds MainActivity first, so its onCreate has registered the activity with AppContext
 * and run SystemService.initial. Values are then planted in framework shadows, and the test checks
 * what the queries report, including units and the null or -1 answers for missing data.
 */
package com.lorrelio.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldatra.rotksea.MainActivity;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the static queries have a live activity behind
		// them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * The shadows configured through this base context are the ones the DeviceInfo calls are
	 * expected to observe.
	 */
	private Object service(String name) {
		return activity.getBaseContext().getSystemService(name);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void deviceInfo() throws Exception {
		// At mdpi one dp is one pixel, so the qualifier gives a 640 by 360 screen, and landscape
		// maps to SCREEN_ORIENTATION_HOME_RIGHT.
		assertEquals(640f, DeviceInfo.get_screensize().w, 0);
		assertEquals(360f, DeviceInfo.get_screensize().h, 0);
		assertEquals(DeviceInfo.SCREEN_ORIENTATION_HOME_RIGHT, DeviceInfo.get_screen_orientation());
		assertTrue(DeviceInfo.get_memorysize() > 0);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 8 << 20;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// availMem is 8 << 20 = 8388608 bytes and the expected value is 8 << 10 = 8192, so
		// get_memoryfree reports kilobytes.
		assertEquals(8 << 10, DeviceInfo.get_memoryfree());
		// The counts are 1000 total, 300 free and 200 available blocks. With 4096-byte blocks the
		// total is 4000 KB, and the free size comes from the 300 free blocks (1200 KB), not the
		// 200 available ones.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 300, 200);
		assertEquals(1000L * 4096 / 1024, DeviceInfo.get_disc_totalsize());
		assertEquals(300L * 4096 / 1024, DeviceInfo.get_disc_freesize());

		ShadowBuild.setModel("Pixel X");
		ShadowBuild.setDevice("pixelx");
		ShadowBuild.setVersionRelease("15");
		assertEquals("Pixel X", DeviceInfo.get_device_model());
		assertEquals("pixelx", DeviceInfo.get_device_name());
		// The version string is the release followed by the runner's SDK level in parentheses.
		assertEquals("15(35)", DeviceInfo.get_system_version());

		// The id comes back lower-cased; an id shorter than 16 characters, the listed value, or no
		// id at all each give null.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ABCDEF0123456789");
		assertEquals("abcdef0123456789", DeviceInfo.get_androidid());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abcdef01234567");
		assertNull(DeviceInfo.get_androidid());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertNull(DeviceInfo.get_androidid());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertNull(DeviceInfo.get_androidid());

		// Phone identifiers are read only after READ_PHONE_STATE is granted.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setSimSerialNumber("8991101200003204510");
		shadowOf(phone).setSimCountryIso("de");
		shadowOf(phone).setNetworkCountryIso("fr");
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("356938035643809", DeviceInfo.get_device_serial());
		assertEquals("8991101200003204510", DeviceInfo.get_sim_serial());
		assertEquals("de", DeviceInfo.get_sim_countrycode());
		assertEquals("fr", DeviceInfo.get_net_countrycode());
		// EDGE, HSDPA and LTE each map to their own cellnetwork_type constant.
		assertEquals(DeviceInfo.cellnetwork_type_edge, DeviceInfo.getCellNetworkType());
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
		assertEquals(DeviceInfo.cellnetwork_type_hsdpa, DeviceInfo.getCellNetworkType());
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(DeviceInfo.cellnetwork_type_lte, DeviceInfo.getCellNetworkType());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("02:00:00:aa:bb:cc", DeviceInfo.get_wifi_macaddress());

		DeviceInfo.mobile_vibrate(2);
		// The argument is in seconds: 2 becomes a 2000 ms vibration.
		assertEquals(2000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The first call answers an empty string. The loop then polls up to 50 times, 20 ms apart
		// (about one second), until an id appears; 36 characters is the length of a hyphenated
		// UUID string.
		assertEquals("", DeviceInfo.get_google_advertisingid());
		String id = "";
		for (int i = 0; i < 50 && id.isEmpty(); i++) {
			Thread.sleep(20);
			id = DeviceInfo.get_google_advertisingid();
		}
		assertEquals(36, id.length());
	}

	@Test
	public void networkInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
		// With no active network, all four queries answer -1.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-1, NetworkInfo.get_type());
		assertEquals(-1, NetworkInfo.get_state());
		assertEquals(-1, NetworkInfo.available());
		assertEquals(-1, NetworkInfo.connected());

		// The arguments are detailed state, type, subtype, available and connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertEquals(NetworkInfo.network_type_wifi, NetworkInfo.get_type());
		assertEquals(NetworkInfo.network_state_connected, NetworkInfo.get_state());
		assertEquals(1, NetworkInfo.available());
		assertEquals(1, NetworkInfo.connected());

		// Each pair is a mobile subtype and the get_type code it should produce: GPRS 2, UMTS 3,
		// LTE 4, NR 7.
		int[][] mobile = {{TelephonyManager.NETWORK_TYPE_GPRS, 2}, {TelephonyManager.NETWORK_TYPE_UMTS, 3},
				{TelephonyManager.NETWORK_TYPE_LTE, 4}, {TelephonyManager.NETWORK_TYPE_NR, 7}};
		for (int[] sub : mobile) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTING,
					ConnectivityManager.TYPE_MOBILE, sub[0], false, State.CONNECTING));
			assertEquals(sub[1], NetworkInfo.get_type());
		}
		// The last network set by the loop is connecting and not available, so state is connecting
		// and both flags are 0.
		assertEquals(NetworkInfo.network_state_connecting, NetworkInfo.get_state());
		assertEquals(0, NetworkInfo.available());
		assertEquals(0, NetworkInfo.connected());
		// A VPN falls into network_type_other, and with connected false its state reads as
		// disconnected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_VPN, 0, true, false));
		assertEquals(NetworkInfo.network_type_other, NetworkInfo.get_type());
		assertEquals(NetworkInfo.network_state_disconnected, NetworkInfo.get_state());
	}

	@Test
	public void localeInfo() {
		// The default locale is restored in finally so later tests don't inherit US or German
		// settings.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			assertEquals("United States", LocaleInfo.get_country());
			assertEquals("us", LocaleInfo.get_countrycode());
			assertEquals("English", LocaleInfo.get_language());
			assertEquals("English (United States)", LocaleInfo.get_displayname());
			assertEquals("USD", LocaleInfo.get_currencycode());
			assertEquals("$", LocaleInfo.get_currencysymbol());
			Locale.setDefault(Locale.GERMANY);
			// Names are given in the locale's own language, so Germany reports Deutschland and
			// Deutsch.
			assertEquals("Deutschland", LocaleInfo.get_country());
			assertEquals("de", LocaleInfo.get_countrycode());
			assertEquals("Deutsch", LocaleInfo.get_language());
			assertEquals("EUR", LocaleInfo.get_currencycode());
			assertEquals("€", LocaleInfo.get_currencysymbol());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void appInfo() {
		// These values come from the app's build settings and resources: application id, version
		// code 1, version name and label.
		assertEquals("com.meldatra.rotksea", AppInfo.get_applicationid());
		assertEquals(1, AppInfo.getVerCode());
		assertEquals("1.0", AppInfo.getVerName());
		assertEquals("Rotksea", AppInfo.get_displayname());
	}

	@Test
	public void keyChain() {
		// The key is eight bytes; reading with a different key, or an unknown name, gives null.
		byte[] key = "k3y-8byt".getBytes();
		assertTrue(FakeKeyChain.set("token".getBytes(), "s3cret".getBytes(), key));
		assertEquals("s3cret", new String(FakeKeyChain.get("token".getBytes(), key)));
		assertNull(FakeKeyChain.get("token".getBytes(), "other-ky".getBytes()));
		assertNull(FakeKeyChain.get("unknown".getBytes(), key));
		assertTrue(FakeKeyChain.del("token".getBytes(), key));
		assertNull(FakeKeyChain.get("token".getBytes(), key));
		// a keychain file that can't be written reports the failure
		File file = new File(Environment.getExternalStorageDirectory(), ".com_meldatra_rotksea");
		file.delete();
		// Turning the path into a directory leaves nowhere to write the keychain, so set answers
		// false.
		assertTrue(file.mkdirs());
		assertFalse(FakeKeyChain.set("token".getBytes(), "s3cret".getBytes(), key));
	}

	@Test
	public void openUdid() {
		SystemService.initial(activity);
		String id = DeviceInfo.get_openudid();
		// 32 characters matches OpenUDID's random UUID with its hyphens removed.
		assertEquals(32, id.length());
		assertEquals(id, DeviceInfo.get_openudid());
		// After the activity is destroyed and a new one starts, the id is read back from
		// preferences unchanged.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(id, DeviceInfo.get_openudid());
		// Clearing the preferences gives a different id, so get_openudid is expected to read the
		// preferences again rather than keep the earlier value.
		activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(id, DeviceInfo.get_openudid());
	}
}
