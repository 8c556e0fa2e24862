/*
 * Answers billing calls in process from static maps shared by all instances: a catalogue, products
 * marked paid for one purchase, and owned purchases until consumed, unlike the real service, which
 * is remote.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service and the store behind it (a billing service, so it
 * answers unpaid): a catalogue that runs and tests fill, a purchase screen whose result is
 * canceled unless a test's own call marked the product paid, and the purchases owned until
 * consumed.
 */
public class PlayStore extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> catalogue = new LinkedHashMap<>();
	private static final Set<String> paid = new HashSet<>();
	/** Owned purchases not yet consumed: token to purchase JSON. */
	private static final Map<String, String> owned = new LinkedHashMap<>();

	private final Context context;

	public PlayStore(Context context) {
		this.context = context;
	}

	public static synchronized void addProduct(String id, String title, String description, String price) {
		try {
			catalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
					.put("description", description).put("price", price).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests only: the next purchase of this product is paid. */
	public static synchronized void markPaid(String id) {
		paid.add(id);
	}

	/**
	 * Ignores apiVersion, packageName and type, unlike the real service.
	 */
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				details.add(catalogue.get(id));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent(context, PurchaseActivity.class).putExtra("packageName", packageName)
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The purchase screen's answer: the purchase when the product was paid, else canceled. */
	static synchronized Intent purchase(String packageName, String sku, String developerPayload) throws Exception {
		if (!paid.remove(sku)) {
			return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 18)).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		owned.put(token, data);
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", sign(data));
	}

	private static String sign(String data) throws Exception {
		// A Base64 SHA-256 digest of the data, not the store's RSA signature, so checking it with
		// the app's public key fails.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/**
	 * Ignores type and continuationToken and returns every owned purchase at once, never a
	 * continuation token.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		try {
			for (String purchase : owned.values()) {
				items.add(new JSONObject(purchase).getString("productId"));
				data.add(purchase);
				signatures.add(sign(purchase));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
