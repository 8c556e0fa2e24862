package com.lorrelio.android;

import android.app.Activity;

import com.lorrelio.android.render.GLView;
import com.meldatra.rotksea.R;

/**
 * Holds the game's activity and its GLView for the engine's static entry points. MainActivity sets
 * both in onCreate.
 */
public class AppContext {
	private static Activity currentActivity = null;
	private static GLView glView = null;
	
	public static void set(Activity activity, GLView view) {
		currentActivity = activity;
		glView = view;
	}
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	public static Object getSystemService(String name) {
		return currentActivity.getSystemService(name);
	}
	
	public static GLView getGLView() {
		return glView;
	}
	
	public static String gcmsenderid() {
		return currentActivity.getString(R.string.gcm_sender_id);
	}
	
	public static int icLauncher() {
		return R.drawable.ic_launcher;
	}
}
