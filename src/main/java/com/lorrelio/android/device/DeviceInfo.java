/*
 * Reads hardware, memory, storage, display, telephony, network and identifier details of the
 * running device, mostly by fetching system services through the activity that AppContext
 * currently reports. Many getters catch their own failures and return a fallback instead: null for
 * strings, -1 for sizes, a 0×0 Size or the error code. The private service helpers throw when
 * there is no current activity or no service, and the getters that call them catch and log this.
 * The storage queries read the static _resourceSaveType flag. The advertising id is fetched on a
 * background thread and kept in a static field for later calls.
 */
package com.lorrelio.android.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorrelio.android.AppContext;
import com.lorrelio.android.types.Size;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceInfo
{
	/**
	 * Codes returned by getCellNetworkType: -1 means the lookup failed, 0 means the platform
	 * reported a type this class does not map.
	 */
	public final static int cellnetwork_type_error = -1;
	public final static int cellnetwork_type_unknown = 0;
	public final static int cellnetwork_type_gprs = 1;
	public final static int cellnetwork_type_edge = 2;
	public final static int cellnetwork_type_umts = 3;
	public final static int cellnetwork_type_cdma = 4;
	public final static int cellnetwork_type_evdo_0 = 5;
	public final static int cellnetwork_type_evdo_a = 6;
	public final static int cellnetwork_type_1xrtt = 7;
	public final static int cellnetwork_type_hsdpa = 8;
	public final static int cellnetwork_type_hsupa = 9;
	public final static int cellnetwork_type_hspa = 10;
	public final static int cellnetwork_type_iden = 11;
	public final static int cellnetwork_type_evdo_b = 12;
	public final static int cellnetwork_type_lte = 13;
	public final static int cellnetwork_type_ehrpd = 14;
	public final static int cellnetwork_type_hspap = 15;
	
	/**
	 * Codes returned by get_screen_orientation; it only ever produces HOME_DOWN, HOME_RIGHT or
	 * UNKNOWN.
	 */
	public final static int SCREEN_ORIENTATION_HOME_DOWN = 0;
	public final static int SCREEN_ORIENTATION_HOME_OVER = 1;
	public final static int SCREEN_ORIENTATION_HOME_LEFT = 2;
	public final static int SCREEN_ORIENTATION_HOME_RIGHT = 3;
	public final static int SCREEN_ORIENTATION_UNKNOWN = -1;
	
	/**
	 * Chooses the volume for the disk size queries: true measures external storage, false measures
	 * the system root directory.
	 */
	public static boolean _resourceSaveType = false;

	public final static void initialize() {
	}

	/**
	 * Throws instead of returning null, so each caller has one catch that covers both a missing
	 * activity and a missing service.
	 */
	private static TelephonyManager getTelephonyManager() throws Exception
	{
		Activity nowactivity = AppContext.getCurrentActivity();
		if (nowactivity == null)
			throw new Exception("Get TelephoneyManager fail, because get MainActivity fail!");
		
		TelephonyManager telephoneymanager = (TelephonyManager) nowactivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephoneymanager == null)
			throw new Exception("Get TelephoneyManager fail!");
		
		return telephoneymanager;
	}
	
	private static WifiManager getWifiManager() throws Exception 
	{
		Activity nowactivity = AppContext.getCurrentActivity();
		if (nowactivity == null)
			throw new Exception("Get WifiManager fail, becase get MainActivity fail!");
		
		WifiManager wifimanager = (WifiManager) nowactivity.getBaseContext().getSystemService(Context.WIFI_SERVICE);
		if (wifimanager == null)
			throw new Exception("get WifiManager fail!");
		return wifimanager;
	}

	/**
	 * Reads the first line of /proc/meminfo and takes its second whitespace-separated token. For
	 * "MemTotal:  2048000 kB" the split gives ["MemTotal:", "2048000", "kB"], so the result is
	 * 2048000, in kB as the file states.
	 */
	public final static long get_memorysize()
	{
		long _result = -1;
		try
		{
			final String FILE_MEMINFO = "/proc/meminfo";
			FileReader frMem = new FileReader(FILE_MEMINFO);
			BufferedReader brMem = new BufferedReader(frMem, 8 * 1024);
			String line = brMem.readLine();
			String[] memData = line.split("\\s+");
			_result = Integer.parseInt(memData[1]);
			brMem.close();
		}
		catch (IOException e)
		{
			// An I/O failure leaves the result at -1.
			Log.d("DeviceInfo", "DeviceInfo get_memorysize get fail!");
		}
		return _result;
	}
	
	/**
	 * Available memory from ActivityManager.MemoryInfo, converted from bytes to KiB. For example,
	 * 1073741824 bytes gives 1048576; any failure gives -1.
	 */
	public final static long get_memoryfree()
	{
		long _result = -1;
		try
        {
			ActivityManager am = (ActivityManager)AppContext.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
			MemoryInfo mi = new MemoryInfo();
			am.getMemoryInfo(mi);
			_result = mi.availMem / 1024;
        }
        catch (Exception e)
        {

        }
        
        return _result;
	}

	/**
	 * Total size of the chosen volume in KiB, computed as block count times block size divided by
	 * 1024. For example, 1000 blocks of 4096 bytes give 4000.
	 */
	public final static long get_disc_totalsize() {
		File path = null;
		if (_resourceSaveType)
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getRootDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		return (blockCount * blockSize) / 1024;
	}

	/**
	 * Same calculation as get_disc_totalsize but with free blocks. No exception is caught here, so
	 * StatFs failures reach the caller.
	 */
	public final static long get_disc_freesize() {
		File path = null;
		if (_resourceSaveType)
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getRootDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long freeSize = sf.getFreeBlocks();
		return (freeSize * blockSize) / 1024;
	}

	/**
	 * _time is in seconds and is scaled to the milliseconds Vibrator expects; 2 becomes 2000.
	 */
	public final static void mobile_vibrate(int _time) {
		Activity nowactivity = AppContext
				.getCurrentActivity();
		Vibrator vibrator = (Vibrator) nowactivity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(_time * 1000);
	}
	
	/**
	 * Translates the TelephonyManager network type into this class's own codes through an explicit
	 * switch. Any other value becomes cellnetwork_type_unknown. A failure, including having no
	 * current activity, keeps cellnetwork_type_error.
	 */
	public final static int getCellNetworkType()
	{
		int result = cellnetwork_type_error;
		
		try
		{
			TelephonyManager telephonymanager = getTelephonyManager();
			int networkType = telephonymanager.getNetworkType();
			switch (networkType)
			{
				case  TelephonyManager.NETWORK_TYPE_1xRTT:
					result = cellnetwork_type_1xrtt;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					result = cellnetwork_type_cdma;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					result = cellnetwork_type_edge;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					result = cellnetwork_type_evdo_0;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					result = cellnetwork_type_evdo_a;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					result = cellnetwork_type_gprs;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					result = cellnetwork_type_hsdpa;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					result = cellnetwork_type_hspa;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					result = cellnetwork_type_hsupa;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					result = cellnetwork_type_iden;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					result = cellnetwork_type_umts;
					break;	
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					result = cellnetwork_type_evdo_b;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					result = cellnetwork_type_lte;
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					result = cellnetwork_type_ehrpd;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					result = cellnetwork_type_hspap;
					break;
				default:
					result = cellnetwork_type_unknown;
					break;
			}
		}
		catch (Exception e)
		{
			Log.e("DeviceInfo", "java get cell network type fail!");
		}
		return result;
	}

	/**
	 * Public counterpart of the private service helpers; throws when either the activity or the
	 * window service is missing.
	 */
	public final static WindowManager getWindowManager() throws Exception 
	{
		Activity nowactivity = AppContext.getCurrentActivity();
		if(nowactivity==null)
			throw new Exception("get Activity fail in get WindowManager!");
		
		WindowManager windowmanger = (WindowManager)nowactivity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		if(windowmanger==null)
			throw new Exception("get WindowManager fail!");

		return windowmanger;
	}
	
	/**
	 * Width and height in pixels from the default display's metrics. Any exception, including
	 * those from getWindowManager, yields a 0×0 Size.
	 */
	public final static Size get_screensize() {
		Size _result;
		try {
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			_result = new Size(metric.widthPixels, metric.heightPixels);
		} catch (Exception e) {
			_result = new Size(0, 0);
		}
		return _result;
	}

	/**
	 * Maps only the configuration orientation: landscape gives HOME_RIGHT and portrait gives
	 * HOME_DOWN. Any other value, or having no current activity, leaves UNKNOWN.
	 */
	public final static int get_screen_orientation() {
		int _rotation = SCREEN_ORIENTATION_UNKNOWN;
		Activity _activity = AppContext.getCurrentActivity();
		if (_activity != null) {
			Configuration con = _activity.getResources().getConfiguration();
			if (con.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				_rotation = SCREEN_ORIENTATION_HOME_RIGHT;
			} else if (con.orientation == Configuration.ORIENTATION_PORTRAIT) {
				_rotation = SCREEN_ORIENTATION_HOME_DOWN;
			}
		}
		return _rotation;
	}

	/**
	 * Runs "cat /proc/cpuinfo" and scans for the first line containing "Processor", matched
	 * case-sensitively. It returns the trimmed text after that line's first colon, or null when no
	 * line matches.
	 */
	public final static String get_cpu_model()
	{
		String _result = null;
		InputStreamReader inputstreamreader = null;
		LineNumberReader linenumberreader = null;
		try
		{
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			inputstreamreader = new InputStreamReader(process.getInputStream());
			linenumberreader = new LineNumberReader(inputstreamreader);
			String line = linenumberreader.readLine();
			String name = "Processor";
			while (line != null)
			{
				if (line.indexOf(name) > -1)
				{
					// If the line has no colon, indexOf gives -1 and the +1 makes the substring
					// start at 0, so the whole trimmed line is returned. "Processor : ARMv7" gives
					// "ARMv7".
					_result = line.substring(line.indexOf(":") + 1, line.length());
					_result = _result.trim();
					break;
				}
				line = linenumberreader.readLine();
			}
		}
		catch (Exception e)
		{
			Log.e("DeviceInfo", "DeviceInfo get cpu model fail!");
		}
		finally
		{
			// Both readers are closed in finally so the process output stream is released whether
			// or not a line was found.
			try
			{
				if (linenumberreader != null)
					linenumberreader.close();
				if (inputstreamreader != null)
					inputstreamreader.close();
			}
			catch (Exception e)
			{
				Log.e("DeviceInfo", "DeviceInfo get_cpu_model close input fail!");
			}
		}
		return _result;
	}
	
	/**
	 * Same scan as get_cpu_model, but matches the first line containing "Serial" and returns the
	 * text after its colon.
	 */
	public static String get_cpu_serial() {
		String _result = null;
		InputStreamReader inputstreamreader = null;
		LineNumberReader linenumberreader = null;
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			inputstreamreader = new InputStreamReader(process.getInputStream());
			linenumberreader = new LineNumberReader(inputstreamreader);
			String line = linenumberreader.readLine();
			String name = "Serial";
			while (line != null) {
				if (line.indexOf(name) > -1) {
					_result = line.substring(line.indexOf(":") + 1, line.length());
					_result = _result.trim();
					break;
				}
				line = linenumberreader.readLine();
			}
		} catch (Exception e) {
			Log.e("DeviceInfo", "DeviceInfo get_cpu_serial fail!");
		} finally {
			try {
				if (linenumberreader != null)
					linenumberreader.close();
				if (inputstreamreader != null)
					inputstreamreader.close();
			} catch (Exception e) {
				Log.e("DeviceInfo", "DeviceInfo get_cpu_serial close input fail!");
			}
		}
		return _result;
	}
	
	public final static String get_device_name() {
		return Build.DEVICE;
	}

	public final static String get_device_model() 
	{
		return Build.MODEL;
	}

	/**
	 * Device id from TelephonyManager; null if the manager cannot be obtained or the call throws.
	 */
	public final static String get_device_serial() {
		String _result = null;
		try {
			TelephonyManager telephonemanager = getTelephonyManager();
			_result = telephonemanager.getDeviceId();
		} catch (Exception e) {
			Log.e("DeviceInfo", "java get device id fail!");
		}
		return _result;
	}
	
	/**
	 * MAC address from the current Wi-Fi connection info; any failure, including a missing
	 * service, gives null.
	 */
	public final static String get_wifi_macaddress()
	{
		String macaddress;
		try
        {
        	WifiManager wifimanager = getWifiManager();
        	WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        	macaddress= wifiinfo.getMacAddress();
        }
        catch (Exception exception)
        {
        	macaddress = null;
			Log.e("DeviceInfo", "get wifi macaddress fail!");
        }
		
		return macaddress;
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID and lowercases it. The id becomes null when it has 14
	 * characters or fewer, or when it equals the one specific value compared below. A 16-character
	 * id that is not that value is returned unchanged apart from case.
	 */
	public static final String get_androidid() {
		Activity nowactivity = AppContext.getCurrentActivity();
		String _result = Settings.Secure.getString(nowactivity.getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (_result != null) _result = _result.toLowerCase();
		boolean is_available = (_result != null && _result.length() > 14);
		if (_result != null && !is_available) {
			_result = null;
		} else if (_result != null
				&& _result.equals("9774d56d682e549c")) {
			_result = null;
		}
		return _result;
	}

	private static String __advertisingid = "";

	/**
	 * The first call starts a background thread to fetch the id and returns "" at once. The thread
	 * stores the result in __advertisingid, so a later call can return it. Failures are only
	 * printed, which leaves the field empty so the next call tries again.
	 */
	public static String get_google_advertisingid() {
		String _result = "";

		if (__advertisingid != "") {
			_result = __advertisingid;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(AppContext
										.getCurrentActivity()
										.getApplicationContext());
						__advertisingid = adInfo.getId();
					} catch (Exception e) {
						 e.printStackTrace();
					}
				}
			}).start();
		}

		return _result;
	}

	/**
	 * The context sync runs on every request, before the read.
	 */
	public static final String get_openudid() {
		OpenUDID
				.syncContext(AppContext.getCurrentActivity());
		return OpenUDID.getOpenUDIDInContext();
	}
	
	public final static String get_sim_serial() {
		String _result = null;
		try {
			TelephonyManager telephonymanager = getTelephonyManager();
			_result = telephonymanager.getSimSerialNumber();
		} catch (Exception e) {
			Log.e("DeviceInfo", "java get sim serial fail!");
		}
		return _result;
	}
	
	/**
	 * ISO country code of the registered network; null on failure.
	 */
	public final static String get_net_countrycode()
	{
		String _countrycode = null;
		try	{
			TelephonyManager telephonemanager = getTelephonyManager();
			_countrycode = telephonemanager.getNetworkCountryIso();
		}
		catch (Exception e) {
			Log.e("DeviceInfo", "java get sim card country code fail!");
		}
		return _countrycode;
	}
	
	/**
	 * ISO country code of the SIM card; null on failure.
	 */
	public final static String get_sim_countrycode()
	{
		String _countrycode = null;
		try	{
			TelephonyManager telephonemanager = getTelephonyManager();
			_countrycode = telephonemanager.getSimCountryIso();
		}
		catch (Exception e) {
			Log.e("DeviceInfo", "java get sim card country code fail!");
		}
		return _countrycode;
	}
	
	/**
	 * Software version reported by TelephonyManager; null on failure.
	 */
	public final static String getDeviceSoftwareVersoin()
	{
		String _result = null;
		try	{
			TelephonyManager telephonemanager = getTelephonyManager();
			_result = telephonemanager.getDeviceSoftwareVersion();
		}
		catch (Exception e) {
			Log.e("DeviceInfo", "java get sim card country code fail!");
		}
		return _result;
	}

	/**
	 * Release string followed by the API level in parentheses; release "9" with SDK_INT 28 gives
	 * "9(28)".
	 */
	public final static String get_system_version() 
	{
		return Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
	}
}
