/*
 * Declares the engine's native entry points as static JNI methods: lifecycle and per-frame calls,
 * touch events keyed by a pointer id, text-input changes, and the results of remote-notification
 * registration and delivery. Java only declares them. A native library that provides the bodies
 * has to be loaded before any of them is called, or the call throws UnsatisfiedLinkError.
 */
package com.lorrelio.android;

/**
 * Calls into the engine's native core, which lives outside this repository.
 */
public class NativeService {
	public static native void onCreate(float w, float h);
	public static native void onStart();
	public static native void onPause();
	public static native void onResume();
	public static native void onClose();
	public static native void onWindowSizeChanged(int w, int h);
	public static native void onDrawFrame();
	public static native void processEvent();
	public static native void onTick();
	
	public static native void onTouchStart(int id, float x, float y);
	public static native void onTouchMoved(int id, float x, float y);
	public static native void onTouchEnded(int id, float x, float y);
	public static native void onTouchCancelled(int id, float x, float y);
	
	public static native void onInputPanelStart();
	public static native void onInputPanelClose();
	public static native void onInputChangeText(String text, int start, int before);
	public static native void onInputDeleteText(int start, int before);
	
	public static native void onNotifyRemoteRegister(int code, String msg, String regid);
	public static native void onNotifyRemoteReceived(int code, String msg, String[] kvs);
}
