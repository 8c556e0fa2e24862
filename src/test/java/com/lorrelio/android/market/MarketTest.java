/*
 * Robolectric tests for MarketService against a PlayStore that the test binds as the billing
 * service. Replies come back on other threads as calls recorded by Engine, so tests idle the main
 * looper and poll with await. Purchases take a round trip: MarketService launches an IntentSender,
 * purchaseScreen runs the store's activity, and its result returns through
 * MainActivity.onActivityResult. The checks cover initialisation, product lookup, payment, pending
 * and consume results, and response texts.
 */
package com.lorrelio.android.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PurchaseActivity;
import com.meldatra.rotksea.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registers the product the tests buy; Engine.clear drops callbacks recorded by earlier
		// tests.
		PlayStore.addProduct("gems_100", "100 gems", "A pile of gems", "$0.99");
		Engine.clear();
	}

	@After
	public void stop() {
		// bindStore asserts that initialize answers 0, while a second initialize answers -1, so
		// each test depends on this call to undo the previous one.
		new MarketService().finalize();
	}

	private void bindStore() {
		// Makes binding the vending package's billing component reach PlayStore. Idling then lets
		// the connection callback report onInitialFinished.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayStore(activity));
		assertEquals(0, MarketService.initialize());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the engine hears `name`: the market answers from its own threads. */
	private static Object[] await(String name) throws InterruptedException {
		// Waits at most 200 × 10 ms, about two seconds, and returns null if the call never
		// arrives.
		for (int i = 0; i < 200 && Engine.last(name) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Engine.last(name);
	}

	/** The host's part: runs the purchase screen and brings its result back to MainActivity. */
	private void purchaseScreen() {
		// Sends the IntentSender that requestPayment launched, builds the purchase activity it
		// started, and replays that activity's result into MainActivity, which passes it to
		// MarketService.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
		PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
	}

	@Test
	public void initialize() {
		// Paying before initialize answers -4.
		assertEquals(-4, MarketService.requestPayment("gems_100", "p"));
		// With no store bound, initialisation reports -1009 and false.
		MarketService.initialize();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1009, Engine.last("onInitialFinished")[0]);
		assertEquals(false, Engine.last("onInitialFinished")[2]);
		bindStore();
		assertEquals(0, Engine.last("onInitialFinished")[0]);
		assertEquals(true, Engine.last("onInitialFinished")[2]);
		assertEquals(-1, MarketService.initialize());
	}

	@Test
	public void product() throws Exception {
		bindStore();
		MarketService.requestProduct("gems_100");
		Object[] found = await("onProductFinished");
		assertEquals(0, found[0]);
		assertEquals("gems_100", found[2]);
		assertEquals("100 gems", ((Product) found[3]).title);
		assertEquals("$0.99", ((Product) found[3]).price);
		Engine.clear();
		MarketService.requestProduct("unknown");
		Object[] missing = await("onProductFinished");
		assertEquals(-1002, missing[0]);
		assertNull(missing[3]);
	}

	@Test
	public void paymentConsumeAndPending() throws Exception {
		bindStore();
		MarketService.requestPayment("gems_100", "player-7");
		purchaseScreen();
		// An unpaid product ends as a cancellation: -1005, "User canceled." and no product or
		// purchase.
		assertArrayEquals(new Object[] {-1005, "User canceled.", null, null}, Engine.last("onPaymentFinished"));

		// markPaid makes the next purchase screen succeed, and the payload passed to
		// requestPayment comes back in the purchase.
		PlayStore.markPaid("gems_100");
		MarketService.requestPayment("gems_100", "player-7");
		purchaseScreen();
		Object[] paid = Engine.last("onPaymentFinished");
		assertEquals(0, paid[0]);
		assertEquals("Success", paid[1]);
		assertEquals("gems_100", paid[2]);
		Purchase purchase = (Purchase) paid[3];
		assertEquals("player-7", purchase.payload);

		MarketService.requestPayment("gems_100", "player-7");
		// RESULT_OK with no data gives -1002.
		shadowOf(activity).callOnActivityResult(MarketService.MARKET_REQUEST_CODE, MainActivity.RESULT_OK, null);
		assertEquals(-1002, Engine.last("onPaymentFinished")[0]);

		Engine.clear();
		// The owned purchase is listed, and it is reported again through onPaymentFinished with
		// the same token.
		MarketService.requestPending();
		Object[] pending = await("onPendingFinished");
		assertEquals(0, pending[0]);
		assertEquals(1, ((Purchase[]) pending[2]).length);
		assertEquals(purchase.token, ((Purchase) Engine.last("onPaymentFinished")[3]).token);

		// The first consume answers 0 and a repeat answers 8 (item not owned); an empty token
		// fails early with -1007.
		MarketService.requestConsume("gems_100", purchase.orderid, purchase.token);
		assertEquals(0, await("onConsumeFinished")[0]);
		Engine.clear();
		MarketService.requestConsume("gems_100", purchase.orderid, purchase.token);
		assertEquals(8, await("onConsumeFinished")[0]);
		Engine.clear();
		MarketService.requestConsume("gems_100", purchase.orderid, "");
		assertEquals(-1007, await("onConsumeFinished")[0]);

		Engine.clear();
		MarketService.requestPending();
		// Once consumed, nothing is pending and no payment is reported again.
		assertEquals(0, ((Purchase[]) await("onPendingFinished")[2]).length);
		assertNull(Engine.last("onPaymentFinished"));
	}

	@Test
	public void responseTexts() {
		// Texts are "code:description"; unlisted codes read Unknown, while -1009 has its own text.
		assertEquals("0:OK", MarketService.getResponseDesc(0));
		assertEquals("8:Item not owned", MarketService.getResponseDesc(8));
		assertEquals("9:Unknown", MarketService.getResponseDesc(9));
		assertEquals("-1:Unknown", MarketService.getResponseDesc(-1));
		assertEquals("-1007:Missing token", MarketService.getResponseDesc(-1007));
		assertEquals("-1009:Unknown IAB Helper Error", MarketService.getResponseDesc(-1009));
	}
}
