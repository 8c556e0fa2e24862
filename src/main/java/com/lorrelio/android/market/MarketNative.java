/*
 * Declares the native callbacks that carry market results to native code: initialization, payment,
 * consumption, product lookup and pending purchases, each led by a result code and a message.
 */
package com.lorrelio.android.market;

public class MarketNative {
	
	public final static native void onInitialFinished(int ret, String msg, boolean needrestore);
	public final static native void onPaymentFinished(int ret, String msg, String declaration, Purchase purchase);
	public final static native void onConsumeFinished(int ret, String msg, String ordertype, String orderid, String notify);
	public final static native void onProductFinished(int ret, String msg, String productid, Product product);
	public final static native void onPendingFinished(int ret, String msg, Purchase [] purchases);
	
}
