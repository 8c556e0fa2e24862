package com.lorrelio.android.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delayed broadcasts scheduled by NotifyService.addLocalNotication. It shows the
 * "content" extra only when isTopActivity returns false.
 */
public class LocalNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent itent) {
		itent.getStringExtra("msg");
		
		String content = itent.getStringExtra("content");
		if( !this.isTopActivity(context) ){
			this.shownotification(context, content);
		}
		
	}
	public void shownotification(Context context, String content){
		
	}
	
	protected static boolean isTopActivity(Context context){
		return false;
	}
}
