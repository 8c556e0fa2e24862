package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's purchase screen: answers at once, RESULT_CANCELED unless the
 * product was marked paid, then RESULT_OK with the purchase.
 */
public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent screen = getIntent();
		try {
			Intent data = PlayStore.purchase(screen.getStringExtra("packageName"), screen.getStringExtra("sku"),
					screen.getStringExtra("developerPayload"));
			setResult(data.getIntExtra("RESPONSE_CODE", -1) == PlayStore.RESULT_OK ? RESULT_OK : RESULT_CANCELED, data);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
		}
		finish();
	}
}
