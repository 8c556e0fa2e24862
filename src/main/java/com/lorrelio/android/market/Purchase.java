package com.lorrelio.android.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the purchase JSON and its signature, and the fields the
 * engine needs to consume and check it.
 */
public class Purchase {
	public String identity;
	public String orderid;
	public String token;
	public String payload;
	public String json;
	public String signature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.identity = o.getString("productId");
		this.orderid = o.optString("orderId");
		this.token = o.optString("purchaseToken");
		this.payload = o.optString("developerPayload");
		this.json = json;
		this.signature = signature;
	}
}
