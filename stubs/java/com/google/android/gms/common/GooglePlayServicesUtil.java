package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: the stand-in services are present unless
 * a test's own call says otherwise.
 */
public class GooglePlayServicesUtil {
	private static int availability = ConnectionResult.SUCCESS;

	/** For tests: the answer that isGooglePlayServicesAvailable gives. */
	public static void setAvailability(int result) {
		availability = result;
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}
}
