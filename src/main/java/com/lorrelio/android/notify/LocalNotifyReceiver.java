/*
 * Receives the alarm scheduled by NotifyService.addLocalNotication and posts its content as a
 * local notification. It posts only when this app's package is not at the top of the most recent
 * running task, so nothing appears while the app is in front.
 */
package com.lorrelio.android.notify;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class LocalNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
		if( !this.isTopActivity(context) ){
			this.shownotification(context, content);
		}
		
	}
	public void shownotification(Context context, String content){
		NotifyService.showLocalNotication(context, content);
	}
	
	/**
	 * Looks only at the most recent task; an empty task list counts as not on top, so the
	 * notification is shown.
	 */
	protected static boolean isTopActivity(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
	}
}
