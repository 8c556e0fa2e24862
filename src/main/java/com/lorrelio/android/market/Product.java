/*
 * Fills a product from the store's JSON details. A missing productId makes getString throw
 * JSONException, while the other fields default to an empty string.
 */
package com.lorrelio.android.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them.
 */
public class Product {
	public String identity;
	public String title;
	public String description;
	public String price;

	public void set(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		identity = o.getString("productId");
		title = o.optString("title");
		description = o.optString("description");
		price = o.optString("price");
	}
}
