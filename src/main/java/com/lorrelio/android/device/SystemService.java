/*
 * Runs the initialize step of the network, device, locale and OpenUDID helpers, in that order.
 */
package com.lorrelio.android.device;

import android.app.Activity;

public class SystemService {

	public final static void initial(Activity activity){
		NetworkInfo.initialize();
		DeviceInfo.initialize();
		LocaleInfo.initialize();
		OpenUDID.initialize();
	}
}
