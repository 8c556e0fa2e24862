/*
 * Handles incoming push intents in a background service. An intent is turned into a notification
 * only when its extras are non-empty and its type is a regular message. The wake lock taken by
 * GcmBroadcastReceiver is released in a finally block whatever happens. sendNotification first
 * offers the payload to native code through NotifyService, and builds a system notification itself
 * only when that declines. This fallback reads the activity, drawable class, icon field and app
 * name from this service's manifest meta-data and resolves them by reflection, so all four entries
 * must be present for anything to be shown.
 */
package com.lorrelio.android.notify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService {
    /**
     * Static and incremented for each posted notification, so each push gets its own id and none
     * replaces an earlier one; it starts again from 1 when the process restarts.
     */
    public static int NOTIFICATION_ID = 1;
    
    /**
     * Created on the first post and kept for this service instance.
     */
    private NotificationManager notificationManager =  null;

	public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	try{
    		Bundle extras = intent.getExtras();
    		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    		// The getMessageType() intent parameter must be the intent you received
    		// in your BroadcastReceiver.        
    		String messageType = gcm.getMessageType(intent);
            // Only regular message intents that carry a payload are shown; other message types and
            // empty extras are ignored.
            if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i("notifyService", "Received: " + extras.toString());
                sendNotification(extras);
            }
        } finally {
            // Release the wake lock held for this intent.
        	GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Treats null and whitespace-only strings as empty; for example "  " counts as empty.
     */
    private final boolean isempty(String str){
    	return str==null || "".equals(str.trim());
    }
    private void sendNotification(Bundle extras) {
    	try{
    		// do/while(false) gives each check a break that skips the rest without posting
    		// anything.
    		do{
    			// A true result means native code received the payload, so no system notification
    			// is built here.
    			if( NotifyService.sendNotificationToNative(extras) )
    				break;
    			ComponentName componentName = new ComponentName(this, GcmIntentService.class);    
				ServiceInfo info = this.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA );
				String activityName = info.metaData.getString("activityName");
				String drawableName = info.metaData.getString("drawableName");
				String icluncherName = info.metaData.getString("icluncherName");
				String appName = info.metaData.getString("appName");
				
				// If any meta-data entry is missing, the fallback ends silently.
				if(this.isempty(activityName) || this.isempty(drawableName) 
						|| this.isempty(icluncherName) || this.isempty(appName))
					break;
				
				Class<?> activityClass = Class.forName(activityName);
				
				Class<?> clazz = Class.forName(drawableName);
				if(activityClass==null || clazz==null)
					break;
				
				Field iconField = clazz.getDeclaredField(icluncherName);
				if(iconField==null)
					break;
				
				// Reads the int value of the field named by icluncherName in the drawable class;
				// passing null as the receiver works only because the field is static.
				int icon = iconField.getInt(null);
				String title = extras.getString("title");
				String content = extras.getString("content");
				
				// A push without content posts nothing; a missing title falls back to appName.
				if(isempty(content))
					break;
				
				if(isempty(title))
					title = appName;
				if( title==null )
					title = "";
				// Percent escapes and plus signs are decoded with the platform default charset;
				// for example "Hi%21+there" becomes "Hi! there".
				title = URLDecoder.decode(title);
				content = URLDecoder.decode(content);
				
		        NotificationCompat.Builder mBuilder =
		                new NotificationCompat.Builder(this)
		        			.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activityClass), 0))
		        			.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
		        			.setDefaults(Notification.DEFAULT_ALL)
		                    .setSmallIcon( icon )
		                    .setContentTitle(title)
		                    .setContentText(content)
		                    .setExtras(extras);
		        if(notificationManager == null)
		        	notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		        notificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
    		}while(false);
    	} catch (ClassNotFoundException e) {
			// Reflection and lookup failures are printed and nothing is posted; other exceptions
			// are not caught here.
			e.printStackTrace();
	   	} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	    } catch (NoSuchFieldException e) {
			e.printStackTrace();
	    } catch (IllegalArgumentException e) {
			e.printStackTrace();
	    } catch (IllegalAccessException e) {
			e.printStackTrace();
	    }
   }
}
