/*
 * Static front end that forwards log text or raw bytes to RemoteLoggerService as explicit intents
 * started through a stored Activity. Every send method checks its inputs, packs the compress flag,
 * content type, URL and bytes into extras, and starts the service; true means only that the intent
 * was handed off, not that the upload succeeded. set_activity must have been called first: until
 * then each send returns false, and close_remote_logger dereferences the activity without a check.
 * Overloads without a URL parameter use the default set by set_url_default.
 */
package com.lorrelio.android.remotelogger;

import android.app.Activity;
import android.content.Intent;

import com.lorrelio.android.device.DeviceInfo;

public class RemoteLogger {
	/**
	 * Used both as the Context for the explicit intent and to call startService.
	 */
	private static Activity activity = null;
	/**
	 * Default target; DetailLogger.set_url writes it.
	 */
	private static String url        = null;
	
	public static void set_activity(Activity _activity)
	{
		activity = _activity;
	}
	
	public static void set_url_default(String _url)
	{
		url = _url;
	}
	
	/**
	 * Fills DetailLogger's shared attributes with device details; a null value from DeviceInfo is
	 * still stored, and StringBuffer.append then prints it as "null".
	 */
	public static void set_attr_default()
	{
		DetailLogger.setAttr("os", "android");
		DetailLogger.setAttr("os.version", DeviceInfo.get_system_version());
		DetailLogger.setAttr("device.model", DeviceInfo.get_device_model());
		DetailLogger.setAttr("device.serial", DeviceInfo.get_device_serial());
		DetailLogger.setAttr("mac", DeviceInfo.get_wifi_macaddress());
		DetailLogger.setAttr("sim.serial", DeviceInfo.get_sim_serial());
	}
	
	public static boolean send_remote_logger(int compress, String _log)
	{
		boolean result = false;
		
		// Any missing activity, log text or default URL makes the call a no-op that returns false.
		if ((activity != null) && (_log != null) && (!"".equals(_log))
	     && (url != null) && (!"".equals(url)))
		{
			byte [] dat = null;
			try {
				// Text travels as UTF-8 bytes; if encoding throws, dat stays null and nothing is
				// sent.
				dat = _log.getBytes("utf-8");
			} catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			
			if (dat != null)
			{
				Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
				// setClass makes the intent explicit, so it reaches this package's service
				// regardless of the action string.
				intent.setClass(activity, RemoteLoggerService.class);
				intent.putExtra("compress", compress);
				intent.putExtra("contenttype", RemoteLoggerService.DATATYPE_TEXT);
				intent.putExtra("url", url);
				// Extra names must match what RemoteLoggerService.onStart reads: "compress",
				// "contenttype", "url" and "dat".
				intent.putExtra("dat", dat);
				activity.startService(intent);
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Identical to the two-argument form, except the given URL replaces the default for this call
	 * only.
	 */
	public static boolean send_remote_logger(int compress, String _log, String _url)
	{
		boolean result = false;
		
		if ((activity != null) && (_log != null) && (!"".equals(_log))
	     && (_url != null) && (!"".equals(_url)))
		{
			byte [] dat = null;
			try {
				dat = _log.getBytes("utf-8");
			} catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			
			if (dat != null)
			{
				Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
				intent.setClass(activity, RemoteLoggerService.class);
				intent.putExtra("compress", compress);
				intent.putExtra("contenttype", RemoteLoggerService.DATATYPE_TEXT);
				intent.putExtra("url", _url);
				intent.putExtra("dat", dat);
				activity.startService(intent);
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Raw bytes are sent unchanged and tagged DATATYPE_DATA; an empty array is refused because the
	 * service would drop it anyway.
	 */
	public static boolean send_remote_data(int compress, byte [] _dat)
	{
		boolean result = false;
		
		if ((activity != null) && (_dat != null) && (_dat.length != 0)
		 && (url != null) && (!"".equals(url)))
		{
			Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
			intent.setClass(activity, RemoteLoggerService.class);
			intent.putExtra("compress", compress);
			intent.putExtra("contenttype", RemoteLoggerService.DATATYPE_DATA);
			intent.putExtra("url", url);
			intent.putExtra("dat", _dat);
			activity.startService(intent);
			
			result = true;
		}
		
		return result;
	}
	
	public static boolean send_remote_data(int compress, byte [] _dat, String _url)
	{
		boolean result = false;
		
		if ((activity != null) && (_dat != null) && (_dat.length != 0)
		 && (_url != null) && (!"".equals(_url)))
		{
			Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
			intent.setClass(activity, RemoteLoggerService.class);
			intent.putExtra("compress", compress);
			intent.putExtra("contenttype", RemoteLoggerService.DATATYPE_DATA);
			intent.putExtra("url", _url);
			intent.putExtra("dat", _dat);
			activity.startService(intent);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The caller chooses the content type; DATATYPE_NONE is refused here since onStart ignores
	 * such intents.
	 */
	public static boolean send_remote_logger(int compress, int contenttype, byte [] content, String address)
	{
		boolean result = false;
		
		if ((activity != null) && (address != null) && (!"".equals(address))
		 && (content != null) && (content.length != 0)
		 && (contenttype != RemoteLoggerService.DATATYPE_NONE))
		{
			Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
			intent.setClass(activity, RemoteLoggerService.class);
			intent.putExtra("compress", compress);
			intent.putExtra("contenttype", contenttype);
			intent.putExtra("url", address);
			intent.putExtra("dat", content);
			activity.startService(intent);
			
			result = true;
		}
		
		return result;
	}
	
	public static boolean send_remote_logger(int compress, int contenttype, byte [] content)
	{
		boolean result = false;
		
		if ((activity != null) && (url != null) && (!"".equals(url))
		 && (content != null) && (content.length != 0)
		 && (contenttype != RemoteLoggerService.DATATYPE_NONE))
		{
			Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
			intent.setClass(activity, RemoteLoggerService.class);
			intent.putExtra("compress", compress);
			intent.putExtra("contenttype", contenttype);
			intent.putExtra("url", url);
			intent.putExtra("dat", content);
			activity.startService(intent);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sends only a terminate marker with no URL or data; the service's worker stops once this
	 * marker reaches the head of its queue.
	 */
	public static boolean close_remote_logger()
	{
		Intent intent = new Intent("com.lorrelio.android.remotelogger.RemoteLoggerService");
		intent.setClass(activity, RemoteLoggerService.class);
		intent.putExtra("contenttype", RemoteLoggerService.DATATYPE_TERMINATE);
		activity.startService(intent);
		
		return true;
	}
}
