package stubs;

import com.lorrelio.android.market.MarketNative;
import com.lorrelio.android.market.Product;
import com.lorrelio.android.market.Purchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of MarketNative: each call is recorded in Engine.
 */
@Implements(MarketNative.class)
public class ShadowMarketNative {
	@Implementation
	protected static void onInitialFinished(int ret, String msg, boolean needrestore) {
		Engine.record("onInitialFinished", ret, msg, needrestore);
	}

	@Implementation
	protected static void onPaymentFinished(int ret, String msg, String declaration, Purchase purchase) {
		Engine.record("onPaymentFinished", ret, msg, declaration, purchase);
	}

	@Implementation
	protected static void onConsumeFinished(int ret, String msg, String ordertype, String orderid, String notify) {
		Engine.record("onConsumeFinished", ret, msg, ordertype, orderid, notify);
	}

	@Implementation
	protected static void onProductFinished(int ret, String msg, String productid, Product product) {
		Engine.record("onProductFinished", ret, msg, productid, product);
	}

	@Implementation
	protected static void onPendingFinished(int ret, String msg, Purchase[] purchases) {
		Engine.record("onPendingFinished", ret, msg, purchases);
	}
}
