/*
 * Connects the app to push and local notifications and reports outcomes to native code through
 * NativeService. register obtains a push registration ID on a background thread, reusing one
 * stored in shared preferences while the app version still matches, and reports it with code 0 or
 * a failure with -1. sendNotificationToNative forwards incoming push payloads as a flat key/value
 * array. Local notifications are either posted at once or scheduled through AlarmManager to
 * LocalNotifyReceiver, which posts them through showLocalNotication. initial, register and
 * unregister share the static gcm instance, and most methods need AppContext to have a current
 * activity.
 */
package com.lorrelio.android.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrelio.android.AppContext;
import com.lorrelio.android.NativeService;

import java.io.IOException;
import java.util.Calendar;
import java.util.Set;

public class NotifyService {
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Preference key holding the versionCode the ID was saved under, so an app upgrade forces
	 * re-registration.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Set by initial, or lazily by register and unregister, and then reused.
	 */
	private static GoogleCloudMessaging gcm = null;
	
	/**
	 * Any result other than SUCCESS, such as Play services being missing or outdated, counts as
	 * unsupported.
	 */
	public static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppContext.getCurrentActivity());
		return resultCode == ConnectionResult.SUCCESS;
	}
	
	
	public static void initial(Activity activity){
		gcm = GoogleCloudMessaging.getInstance(activity);
	}
	
	/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, there is no usable registration.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("notifiyService", "Registration not found.");
            return "";
        }
        
        // A stored ID from a different app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("notifiyService", "App version changed.");
            return "";
        }
        
        return registrationId;
    }
    
    /**
     * Returns the installed versionCode; if the app's own package cannot be found, the failure is
     * rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * The preferences file is named after the current activity's simple class name, so for example
     * a MainActivity gives the file MainActivity, and the stored ID is found only while an
     * activity of that class is current.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
    	return AppContext.getCurrentActivity().getSharedPreferences(
    			AppContext.getCurrentActivity().getClass().getSimpleName(), 
    			Context.MODE_PRIVATE);
    }
    
    /**
     * Saves the ID together with the current versionCode; commit writes synchronously, and
     * register calls this from its background thread.
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("NotifyService", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    public static void register(){
    	Log.d("NotifyService", "NotifyService register");
    	// The work runs in an AsyncTask because gcm.register does blocking network I/O, which
    	// Android does not allow on the main thread.
    	new AsyncTask<Void, Integer, Void>() {
    		@Override
			protected Void doInBackground(Void... params) {
    			try{
    				Context context = AppContext.getCurrentActivity();
    				String gcmsenderid =  AppContext.gcmsenderid();
    				// do/while(false) lets each failure be reported once and then break out.
    				do{
    					if ( !checkPlayServices() ) {
    						NativeService.onNotifyRemoteRegister(-1, "system no support gcm remote notify", null);
    				        break;
    				    }
    					
    					String regid = getRegistrationId(context);
    					// Only a missing or stale ID triggers a fresh registration; otherwise the
    					// stored ID is reported as it is.
    					if( regid == null || regid.isEmpty() ){
    						if(gcm==null)
					            gcm = GoogleCloudMessaging.getInstance(context);
    						
    						if(gcm==null){
    							NativeService.onNotifyRemoteRegister(-1, "Error: get GoogleCloudMessaging instance fail", null);
    							break;
    						}
    						
    						regid = gcm.register(gcmsenderid);
    						String msg = "Device registered, registration ID=" + regid;
    						// Native code receives the new ID first; storing it afterwards makes
    						// later calls take the cached branch.
    						NativeService.onNotifyRemoteRegister(0, msg, regid);
                            // init or create store
    						storeRegistrationId(context, regid);
    					}
    					else{
    						String msg = "Device registered, registration ID=" + regid;
    						NativeService.onNotifyRemoteRegister(0, msg, regid);
    					}
    	            }while(false);
    			} 
    			catch (IOException ex) {
    	            // Registration I/O failures are reported to native code with code -1 and the
    	            // exception message.
    	            String msg = "Error :" + ex.getMessage();
    	            NativeService.onNotifyRemoteRegister(-1, msg, null);
    	        }
    			return null;
    		}
        }.execute(null, null, null);
    }
    
    /**
     * Any exception is printed and otherwise ignored; the ID stored in preferences is left in
     * place.
     */
    public static void unregister(){
    	try{
    		Context context = AppContext.getCurrentActivity();
    		if(gcm==null)
				gcm = GoogleCloudMessaging.getInstance(context);
    		gcm.unregister();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Converts a delay in seconds to an absolute wall-clock time in milliseconds, narrowing the
	 * delay to int before adding it; for example 90 gives now plus 90000 ms.
	 */
	public final static long addDelayTime(long timeseconds){
		Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(System.currentTimeMillis());
        temp.add(Calendar.SECOND, (int)timeseconds);
        return temp.getTimeInMillis();
	}
	
	/**
	 * Returns false only when there is no current activity, which lets GcmIntentService fall back
	 * to its own notification; otherwise the payload goes to native code and the method returns
	 * true.
	 */
	public final static boolean sendNotificationToNative(Bundle data){
		boolean ret = true;
		Log.d("NotifyService", "send notification to native");
		Activity currentActivity = AppContext.getCurrentActivity();
		do{
			if( currentActivity==null ){
				ret = false;
				break;
			}
			Set<String> keys = data.keySet();
			int size = keys.size();
			// An empty bundle is still reported, with a null array.
			if(size==0){
				NativeService.onNotifyRemoteReceived(0, null, null);
				break;
			}
			// flattened as key, value, key, value, ...
			String kvs[] = new String[size*2];
			int index=0;
			for(String key: keys){
				kvs[index++] = key;
				Object val = data.get(key);
				// Values are converted to strings and null stays null, so {title="Hi", n=3}
				// becomes ["title","Hi","n","3"] in key-set order.
				kvs[index++] = ( val==null )?null:val.toString();
			}
			NativeService.onNotifyRemoteReceived(0, null, kvs);
		}
		while(false);
		return ret;
	}
	
	/**
	 * With a delay of 0 the notification is posted at once and the result of posting is returned;
	 * any other delay, in seconds, schedules an alarm and returns true.
	 */
	public static boolean addLocalNotication(String apname, String content, int delay){
		boolean ret = true;
		Activity currentActivity = AppContext.getCurrentActivity();
		if(delay==0){
			ret = showLocalNotication(currentActivity, content);
		}
		else{
			Intent intent = new Intent(currentActivity, LocalNotifyReceiver.class);
			intent.setClass(currentActivity, LocalNotifyReceiver.class);
			intent.putExtra("msg", "play_hskay");
			intent.putExtra("content", content);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so a new
			// schedule overwrites the content of an earlier pending one, and AlarmManager.set with
			// the same PendingIntent replaces the earlier alarm.
			PendingIntent pi = PendingIntent.getBroadcast(currentActivity, 
					0,
					intent, 
					PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager am = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the given wall-clock time even while the device is asleep.
			am.set(AlarmManager.RTC_WAKEUP, addDelayTime(delay), pi);
		}
		return ret;
	}

	/**
	 * Posts content at once, titled with the app's label and opening the launcher activity.
	 * Returns false when posting throws.
	 */
	public static boolean showLocalNotication(Context context, String content){
		boolean ret = true;
		try{
			PackageManager packageManager = context.getPackageManager();
	    	PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		    int icon = AppContext.icLauncher();
		    long when = System.currentTimeMillis();  
		    String title = packInfo.applicationInfo.loadLabel(packageManager).toString();
		    
		    Notification notification = new Notification(icon, title, when);  
		    Intent notiIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());  
		    // Brings an activity that is already running to the front instead of stacking a new
		    // instance.
		    notiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  
		       Intent.FLAG_ACTIVITY_SINGLE_TOP );  
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notiIntent, 0);
		    notification.setLatestEventInfo(context, title, content, contentIntent);
		    // Auto-cancel removes the notification once it is tapped.
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    // The id is always 0, so each local notification replaces the previous one shown by
		    // this method.
		    manager.notify(0, notification);
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Cancels every notification this app has posted, push or local; it needs a current activity.
	 */
	public final static void clearAll(){
		NotificationManager notificationManager = (NotificationManager)AppContext.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();
	}
}
