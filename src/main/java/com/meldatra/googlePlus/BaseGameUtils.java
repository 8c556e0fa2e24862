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
		showAlert(activity, responseCode == Activity.RESULT_CANCELED ? "Sign-in was canceled."
				: "Sign-in failed (" + responseCode + ").");
	}

	static void showAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}
}
