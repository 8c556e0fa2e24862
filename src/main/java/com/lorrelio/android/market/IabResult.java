package com.lorrelio.android.market;

/**
 * The outcome of a billing operation: a response code (a store code, or one of MarketService's
 * ERROR_* codes) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
