package com.meldatra.googlePlus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in helpers for googlePlusSDK: resolving a failed connection and telling the player why
 * sign-in failed.
 */
public class BaseGameUtils {
	// Google Play games' activity result codes for a failed sign-in
	private static final int RESULT_SIGN_IN_FAILED = 10002;
	private static final int RESULT_LICENSE_FAILED = 10003;
	private static final int RESULT_APP_MISCONFIGURED = 10004;

	/**
	 * Starts the result's resolution and answers true. If that can't start, connects again and
	 * answers false; with no resolution, shows fallbackErrorMessage and answers false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				client.connect();
				return false;
			}
		}
		showAlert(activity, fallbackErrorMessage);
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int responseCode) {
		String message;
		switch (responseCode) {
		case Activity.RESULT_CANCELED:
			message = "Sign-in was canceled.";
			break;
		case RESULT_SIGN_IN_FAILED:
			message = "Failed to sign in. Please check your network connection and try again.";
			break;
		case RESULT_LICENSE_FAILED:
			message = "License check failed.";
			break;
		case RESULT_APP_MISCONFIGURED:
			message = "The application is incorrectly configured.";
			break;
		default:
			message = "Sign-in failed (" + responseCode + ").";
			break;
		}
		showAlert(activity, message);
	}

	static void showAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}
}
