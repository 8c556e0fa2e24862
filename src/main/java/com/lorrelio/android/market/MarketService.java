/*
 * Wraps the Google Play in-app billing service (IInAppBillingService, called with API version 3)
 * behind static methods that share one connection, one current activity and one status field.
 * initialize binds to the Play Store billing service, and BillingServiceConnection stores the
 * remote interface and reports readiness through onQueryInitialFinished. Product, consume and
 * pending-purchase requests run on worker threads and post their results to a main-looper Handler.
 * A purchase instead launches the Play buy flow from the current activity and completes when the
 * host activity forwards its result to onActivityResult. Outcomes pass through the
 * onQuery*Finished hooks, which reset the status and hand code, message and data to MarketNative.
 */
package com.lorrelio.android.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lorrelio.android.AppContext;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * All fields are static, so the class works as one process-wide billing client; instances matter
 * only for finalize and get_status.
 */
public class MarketService {
	
	// // 响应码说明
	// 交互成功
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// 交互失败
	// 用户取消
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	// 网络等无法访问
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// 内容不可购买，或不在google商店售卖
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	// 提交数据开发者无权限
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	// 错误
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// 物品已拥有
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// 物品不可拥有无权操作此物
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// // 扩展定义的错误，允许开发者自定义
	public static final int ERROR_BASE = -1000;
	/**
	 * Local codes sit below ERROR_BASE; getResponseDesc maps a code c to table entry ERROR_BASE -
	 * c, so -1001 reads entry 1.
	 */
	public static final int ERROR_REMOTE_EXCEPTION = -1001;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_VERIFICATION_FAILED = -1003;
	public static final int ERROR_SEND_INTENT_FAILED = -1004;
	public static final int ERROR_USER_CANCELLED = -1005;
	public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int ERROR_MISSING_TOKEN = -1007;
	public static final int ERROR_UNKNOWN_ERROR = -1008;
	public static final int ERROR_LOCAL_EXCEPTION = -1009;

	// // 内容类型
	public static final String ITEM_TYPE_INAPP = "inapp";

	// // 查询物品列表接口中使用的码
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	// // 查询物品列表接口返回响应码
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	// // 购买请求接口返回响应码
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	// // 物品拥有情况查询接口返回响应码
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// // Activity返回响应码
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Status meanings: NONE before binding or after a failed bind or finalize, INITIALIZING until
	 * the service connects, IDLE when ready, and one busy value for each kind of request.
	 */
	public static final int STATUS_NONE = -1;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_INITIALIZING = 1;
	public static final int STATUS_PRODUCT_REQUESTING = 2;
	public static final int STATUS_PAYMENT_REQUESTING = 3;
	public static final int STATUS_CONSUME_REQUESTING = 4;
	public static final int STATUS_PENDING_REQUESTING = 5;

	public static final int IABHELPER_REQUEST_PRODUCT = 0;
	public static final int IABHELPER_REQUEST_PAYMENT = 1;
	
	/**
	 * Captured in initialize and used for binding, for the package name passed to every remote
	 * billing call and for launching the buy flow.
	 */
	static Activity mactivity;
	static int mstatus = STATUS_NONE;
	/**
	 * Assigned in onServiceConnected and set to null on disconnect or finalize; worker threads
	 * read it when they run their remote calls.
	 */
	static IInAppBillingService mService;
	/**
	 * Request code given to startIntentSenderForResult; onActivityResult ignores results carrying
	 * any other code.
	 */
	public static final int MARKET_REQUEST_CODE = 100066;

	private static ServiceConnection mServiceConn;
	/**
	 * Becomes true once a non-null interface is obtained; nothing in this class sets it back, and
	 * checkStatus requires it.
	 */
	private static boolean misvalidate = false;
	
	/**
	 * Gates all three log helpers, error logging included; logging starts enabled.
	 */
	private static boolean mDebugEnabled = true;
	
	/**
	 * Bound to the main looper, so every posted result callback runs on the UI thread even when a
	 * worker thread produced it.
	 */
	static final Handler handler=new Handler(Looper.getMainLooper());

	/**
	 * True for IDLE and every busy status; false before initialize and while the bind is still
	 * pending.
	 */
	public static boolean initialized(){
		return mstatus != STATUS_NONE && mstatus != STATUS_INITIALIZING;
	}
	
	public static boolean isValidate(){
		return misvalidate;
	}
	
	/**
	 * Returns -1 when already initialized, otherwise 0 as soon as the bind is requested; the real
	 * outcome arrives later through BillingServiceConnection and onQueryInitialFinished.
	 */
	public static int initialize() {
		
		if (initialized()) {
			String errorstr = "repeat call MarketService initialize, MarketService is complete initialize";
			logError(errorstr);
			return -1;
		}

		// The binding is made through this activity's context, so a current activity must exist
		// when initialize runs.
		mactivity = AppContext.getCurrentActivity();
		
		// The package restriction limits the bind to the Play Store app rather than any app that
		// answers this action.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new BillingServiceConnection();
		mactivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// Set after bindService returns; ServiceConnection callbacks arrive on the main thread, so
		// when initialize runs there this assignment comes before the IDLE or NONE set by the
		// callback.
		mstatus = STATUS_INITIALIZING;
		return 0;
	}
	
	/**
	 * Releases the binding when a bind was attempted and returns the class to STATUS_NONE, so
	 * initialize can run again.
	 */
	@Override
	public void finalize(){
		
		if (mstatus != STATUS_NONE) {
			if (mServiceConn != null) {
				logDebug("Unbinding from service.");
				if (mactivity != null)
					mactivity.unbindService(mServiceConn);
				mServiceConn = null;
				mService = null;
			}
			mstatus = STATUS_NONE;
		}
	}
	
	
	/**
	 * Queries one product's details off the main thread and always returns 0; it does not call
	 * checkStatus or set a busy status, and the result arrives through onQueryProductFinished.
	 */
	public static int requestProduct(final String productid) {

		new Thread() {
			@Override
			public void run() {
				final Product product = new Product();
				
				final IabResult result = queryProduct(product, productid);

				handler.post(	new Runnable() {
				    @Override
				    public void run() {
				    	mstatus = STATUS_IDLE; 
				    	// The filled Product is passed only on response 0; any failure hands null
				    	// to the callback.
				    	onQueryProductFinished(result, productid, (result.mResponse == 0) ? product:null);
				    }
				});
			}
		}.start();
		return 0;
	}
	
	/**
	 * Runs on the caller's thread because it launches an activity: returns -4 when checkStatus
	 * fails, -5 when launching throws, and 0 otherwise, including when Play refuses the buy
	 * intent, in which case a failure callback is posted.
	 */
	public static int requestPayment(final String productid, String payload) {
		
		if (!checkStatus(STATUS_PAYMENT_REQUESTING, "requestPayment"))
			return -4;

		final int response;

		try {

			mstatus = STATUS_PAYMENT_REQUESTING;
			logDebug("Constructing buy intent for " + productid);
			// Arguments are the billing API version 3, this app's package, the product id, the
			// in-app item type and the caller's developer payload string.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mactivity.getPackageName(), productid, "inapp", payload);
			response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				final String errorstr = "Unable to buy item, Error response: " + getResponseDesc(response);
				logError(errorstr);
				
				handler.post(	new Runnable() {
				    @Override
				    public void run() {
				    	mstatus = STATUS_IDLE; 
				    	onQueryPaymentFinished(new IabResult(response, "Unable to buy item"), productid, null);
				    }
				});
				// The method returns 0 although the purchase failed, so callers must rely on the
				// posted onQueryPaymentFinished result.
				return 0;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

			logDebug("Launching buy intent for " + productid + ". Request code: " + MARKET_REQUEST_CODE);
			
			// Starts the Play purchase screen; its result returns to the host activity, which has
			// to forward it to onActivityResult for the purchase to finish.
			mactivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
					MARKET_REQUEST_CODE, new Intent(),
					0, 0, 0);
			
			// The status stays busy until onActivityResult accepts the result, which it does only
			// in exactly STATUS_PAYMENT_REQUESTING.
			mstatus = STATUS_PAYMENT_REQUESTING;

		} catch (IntentSender.SendIntentException e) {
			final String errorstr = "SendIntentException while launching purchase flow for sku " + productid;
			logError(errorstr);
			e.printStackTrace();
			mstatus = STATUS_PAYMENT_REQUESTING;

			handler.post(	new Runnable() {
			    @Override
			    public void run() {
			    	mstatus = STATUS_IDLE; 
			    	onQueryPaymentFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), productid, null);
			    }
			});
			return -5;
		} catch (RemoteException e) {

			final String errorstr = "RemoteException while launching purchase flow for sku " + productid;
			logError(errorstr);
			e.printStackTrace();
			mstatus = STATUS_PAYMENT_REQUESTING;

			handler.post(	new Runnable() {
			    @Override
			    public void run() {
			    	mstatus = STATUS_IDLE; 
			    	onQueryPaymentFinished(new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), productid, null);
			    }
			});
			return -5;
		}
		
		return 0;
	}
	
	/**
	 * Consumes an owned purchase by its token so the item can be bought again; the product and
	 * order ids are used only for logging and are handed back unchanged to onQueryConsumeFinished.
	 */
	public static int requestConsume(final String productid, final String orderid, final String token) {
		
		if (!checkStatus(STATUS_CONSUME_REQUESTING, "requestConsume")) {
			logError("request Consume, but MarketService is invalid");
			return -4;
		}
		
		new Thread() {
			@Override
			public void run() {
				IabResult result;
				// A null or empty token skips the remote call and reports ERROR_MISSING_TOKEN.
				if (token == null || token.equals("")) {
					logError("Can't consume " + productid + ". No token.");
					result = new IabResult(ERROR_MISSING_TOKEN, "PurchaseInfo is missing token for sku:" + productid + ", token:" + token);
				} else {
					int response = 0;
					logDebug("Consuming sku: " + productid + ", token: " + token);
					try {
						// consumePurchase returns the response code directly, not inside a Bundle.
						response = mService.consumePurchase(3, mactivity.getPackageName(), token);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							logDebug("Successfully consumed sku: " + productid);
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + productid);
						} else {
							logDebug("Error consuming consuming sku " + productid + ". " + getResponseDesc(response));
							result = new IabResult(response, "Error consuming sku " + productid);
						}
					} catch (RemoteException e) {
						result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while consuming. productid: "
								+ productid + ", token:" + token);
					}
				}

				// Copied into a final local because the anonymous Runnable can capture only
				// effectively final variables, and result is assigned on several branches.
				final IabResult result_f = result;
				handler.post(	new Runnable() {
				    @Override
				    public void run() {
				    	mstatus = STATUS_IDLE;
				    	onQueryConsumeFinished(result_f, productid, orderid, token);
				    }
				});
				
			}
		}.start();
		// Set after start(); when requestConsume runs on the main thread, the posted callback that
		// resets the status to IDLE cannot run before this line.
		mstatus = STATUS_CONSUME_REQUESTING;
		return 0;
	}

	/**
	 * Lists owned in-app purchases on a worker thread, reports each through
	 * onQueryPaymentFinished, then sends the whole array to onQueryPendingFinished.
	 */
	public static int requestPending() {

		if (!checkStatus(STATUS_PENDING_REQUESTING, "requestPending")) {
			logError("request Consume, but MarketService is invalid");
			return -4;
		}
		
		new Thread() {
			@Override
			public void run() {
				final ArrayList<Purchase> payments = new ArrayList<Purchase>();
				// On failure, payments can still hold purchases read from earlier pages, and those
				// are reported with the failing result.
				final IabResult result = queryInventory(payments);
				
				for (Purchase p : payments) {
					final String productid = p.identity;
					final Purchase p_f = p;
					// Posts go onto the one main-looper queue in list order, so every per-purchase
					// callback runs before the summary callback posted below.
					handler.post(	new Runnable() {
					    @Override
					    public void run() {
					    	mstatus = STATUS_IDLE; 
					    	onQueryPaymentFinished(result, productid, p_f);
					    }
					});
				}
				handler.post(	new Runnable() {
				    @Override
				    public void run() {
				    	onQueryPendingFinished(result, payments.toArray(new Purchase[0]));
				    }
				});
			}
		}.start();
		mstatus = STATUS_PENDING_REQUESTING;
		return 0;
	}
	
	/**
	 * Must be called from the host activity's onActivityResult; returns false only for other
	 * request codes so the caller can handle them, and true whenever the result belongs to
	 * billing, even when it is dropped.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode != MARKET_REQUEST_CODE) {
			return false;
		}

		// A billing result that arrives outside a pending purchase is logged and dropped with no
		// callback.
		if (mstatus != STATUS_PAYMENT_REQUESTING) {
			logError("Activity return Billing Result, but MarketService status Error");
			return true;
		}
		
		if (data == null) {
			logError("Null data in IAB activity result.");
			IabResult result = new IabResult(ERROR_BAD_RESPONSE, "Null data in IAB result");
			mstatus = STATUS_IDLE; 
			onQueryPaymentFinished(result, null, null);
			return true;
		}

		// An intent whose extras lack RESPONSE_CODE counts as OK here, so a RESULT_OK without a
		// code is judged only by its purchase data.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Success needs both RESULT_OK and billing code 0; RESULT_OK with another code,
		// cancellation and any other result code each report a different failure.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			logDebug("Purchase data: " + purchaseData);
			logDebug("Data signature: " + dataSignature);
			logDebug("Extras: " + data.getExtras());

			if (purchaseData == null || dataSignature == null) {
				logError("BUG: either purchaseData or dataSignature is null.");
				logDebug("Extras: " + data.getExtras().toString());
				IabResult result = new IabResult(ERROR_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				mstatus = STATUS_IDLE; 
				onQueryPaymentFinished(result, null, null);
				return true;
			}

			Purchase purchase = null;
			try {
				// Parses the JSON purchase data; a parse failure becomes ERROR_BAD_RESPONSE with
				// no product id.
				purchase = new Purchase(purchaseData, dataSignature); 
			} catch (JSONException e) {
				logError("Failed to parse purchase data.");
				e.printStackTrace();
				
				mstatus = STATUS_IDLE; 
				onQueryPaymentFinished(new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null, null);
				return true;
			}
			
			mstatus = STATUS_IDLE; 
			// Only this path passes a product id, taken from the parsed purchase; the failure
			// paths pass null for both id and purchase.
			onQueryPaymentFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase.identity, purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			mstatus = STATUS_IDLE; 
			onQueryPaymentFinished(new IabResult(responseCode, "Problem purchashing item."), null, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
			mstatus = STATUS_IDLE; 
			// Cancellation reports the local ERROR_USER_CANCELLED (-1005), not Play's code 1.
			onQueryPaymentFinished(new IabResult(ERROR_USER_CANCELLED, "User canceled."), null, null);
		} else {
			logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseDesc(responseCode));
			mstatus = STATUS_IDLE; 
			onQueryPaymentFinished(new IabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null, null);
		}
		return true;
	}

	public static void enableDebugLogging() { mDebugEnabled = true; }
	public static void disableDebugLogging() { mDebugEnabled = false; }
	
	/**
	 * Instance accessor over the shared static status.
	 */
	public int get_status(){
		return mstatus;
	}

	/**
	 * Sets IDLE on success or NONE on failure, so after a failed bind initialized() is false and
	 * initialize can be called again.
	 */
	public final static void onQueryInitialFinished(IabResult result, boolean canpayment){
		if (result.getResponse() == BILLING_RESPONSE_RESULT_OK) mstatus = STATUS_IDLE;
		else mstatus = STATUS_NONE;
		MarketNative.onInitialFinished(result.getResponse(), result.getMessage(), canpayment);
	}

	/**
	 * Each completion hook sets the status to IDLE before forwarding, so the status is already
	 * idle while MarketNative handles the result.
	 */
	public final static void onQueryProductFinished(IabResult result, String productid, Product product){
		mstatus = STATUS_IDLE;
		MarketNative.onProductFinished(result.getResponse(), result.getMessage(), productid, product);
	}
	
	public final static void onQueryPaymentFinished(IabResult result, String productid, Purchase purchase){
		mstatus = STATUS_IDLE;
		MarketNative.onPaymentFinished(result.getResponse(), result.getMessage(), productid, purchase);
	}
	
	public final static void onQueryConsumeFinished(IabResult result, String productid, String orderid, String token){
		mstatus = STATUS_IDLE;
		MarketNative.onConsumeFinished(result.getResponse(), result.getMessage(), productid, orderid, token);
	}
	
	public final static void onQueryPendingFinished(IabResult result, Purchase []payments){
		mstatus = STATUS_IDLE;
		MarketNative.onPendingFinished(result.getResponse(), result.getMessage(), payments);
	}
	
	/**
	 * Runs on a worker thread; fills the caller's Product from the first detail entry whose
	 * identity equals productid and turns every outcome, exceptions included, into an IabResult.
	 */
	static final IabResult queryProduct(Product product, String productid){
		IabResult result;
		logDebug("Querying SKU details.");
		try {
			
            ArrayList<String> skuList = new ArrayList<String> (); 

            skuList.add(productid);
            
            if (skuList.size() == 0) {
                logDebug("queryPrices: nothing to do because there are no SKUs.");
                result = new IabResult(0, "queryPrices: nothing to do because there are no SKUs.");
                return result;
            }

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
            Bundle skuDetails = mService.getSkuDetails(3, mactivity.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            
            // A detail list counts as success, so the response code is read only when that list is
            // absent.
            if (skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                
                // Each entry is parsed into a scratch Product first, so the caller's object is
                // written only for the matching entry.
                Product temp = new Product();
                
                for (String thisResponse : responseList) {
                	Log.d("market", "product info:" + thisResponse);
                	temp.set(thisResponse);
                	if (temp.identity != null && temp.identity.equals(productid)) {
                		product.set(thisResponse);
                		return new IabResult(BILLING_RESPONSE_RESULT_OK, "query product success");
                		
                	}
                }
                // no entry in the detail list matches the requested product
                return new IabResult(ERROR_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            } else {
                // A missing code counts as OK, which leads to the branch reporting
                // ERROR_BAD_RESPONSE.
                int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                    return new IabResult(response, "getSkuDetails() failed: " + getResponseDesc(response));
                }
                else {
                    logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                    return new IabResult(ERROR_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e) {
            e.printStackTrace();           
            return new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
	}
	
	/**
	 * Appends each owned in-app purchase to payments, fetching page after page by continuation
	 * token until Play returns none; a failure returns at once and leaves entries already added in
	 * place.
	 */
	static final IabResult queryInventory(ArrayList<Purchase> payments) {

		logDebug("Querying owned items...");
		logDebug("Package name: " + mactivity.getPackageName());
		IabResult result;
		
		String continueToken = null;

		try {
			do {
				Bundle ownedItems = mService.getPurchases(3, mactivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);

				int response = getResponseCodeFromBundle(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logDebug("getPurchases() failed: " + getResponseDesc(response));
					return new IabResult(response, "getPurchases() failed: " + getResponseDesc(response));
				}

				// All three lists must be present; only the data and signature lists are read,
				// paired by index.
				if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
						|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					logError("Bundle returned from getPurchases() doesn't contain required fields.");
					return new IabResult(ERROR_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					Purchase purchase = new Purchase(purchaseData, signature);
					payments.add(purchase);
				}

				// A null or empty token ends the loop; otherwise it is passed to the next
				// getPurchases call to fetch the following page.
				continueToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
				logDebug("Continuation token: " + continueToken);
			} while (!TextUtils.isEmpty(continueToken));			// 是否查询全部的已拥有条目
		} catch (RemoteException e) {
			e.printStackTrace();
			result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
			return result;
		}

		return new IabResult(0, "query Inventory sucess");
	}

	/**
	 * Turns a code into a "code:text" string, rebuilding both tables on each call. Examples: -1004
	 * gives index 4, "-1004:Send intent failed"; -1009 gives index 9, past the nine entries, so
	 * "-1009:Unknown IAB Helper Error"; 2 gives "2:Unknown"; -5 and 9 give "-5:Unknown" and
	 * "9:Unknown".
	 */
	public static final String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
	               "3:Billing Unavailable/4:Item unavailable/" +
	               "5:Developer Error/6:Error/7:Item Already Owned/" + 
	               "8:Item not owned").split("/");
	    String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
	                     "-1002:Bad response received/" +
	                     "-1003:Purchase signature verification failed/" +
	                     "-1004:Send intent failed/" +
	                     "-1005:User cancelled/" +
	                     "-1006:Unknown purchase response/" +
	                     "-1007:Missing token/" +
	                     "-1008:Unknown error").split("/");

		String result;
		if (code <= ERROR_BASE) {
			int index = ERROR_BASE - code;
			if (index >= 0 && index < iabhelper_msgs.length)
				result = iabhelper_msgs[index];
			else
				result = String.valueOf(code) + ":Unknown IAB Helper Error";
		} else if (code < 0 || code >= iab_msgs.length)
			result = String.valueOf(code) + ":Unknown";
		else
			result = iab_msgs[code];

		return result;
	}
	
	/**
	 * Receives the bind outcome on the main thread and is the only place mService gets a live
	 * interface.
	 */
	private static class BillingServiceConnection implements ServiceConnection {
		
	    public void onServiceDisconnected(ComponentName name) {
			logDebug("Billing service disconnected.");
			// Only the interface is cleared; status and misvalidate stay as they were, so
			// checkStatus rejects new requests because mService is null.
			mService = null;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
			logDebug("Billing service connected.");
			mService = IInAppBillingService.Stub.asInterface(service);		// 获取远程服务Api（未绑定成功时为 null?）
			// A null interface returns the class to STATUS_NONE and reports ERROR_LOCAL_EXCEPTION
			// with payment marked unavailable.
			if (mService == null) {
				mstatus = STATUS_NONE;
		        onQueryInitialFinished(new IabResult(ERROR_LOCAL_EXCEPTION, "local get in-app billing interface fail"), false);
			} else {
				mstatus = STATUS_IDLE;
		        misvalidate = true;
		        onQueryInitialFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "in-app billing interface initialize successful"), true);
			}
	    }	
	}

	/**
	 * A missing code counts as OK, Integer and Long codes are accepted with Long narrowed to int,
	 * and any other type throws a RuntimeException that passes through callers, since they catch
	 * only checked exceptions.
	 */
	private static final int getResponseCodeFromBundle(Bundle b) {
		Object o = b.get(MarketService.RESPONSE_CODE);
		if (o == null) {
			MarketService.logDebug("Bundle with null response code, assuming OK (known issue)");
			return MarketService.BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer)
			return ((Integer) o).intValue();
		else if (o instanceof Long)
			return (int) ((Long) o).longValue();
		else {
			MarketService.logError("Unexpected type for bundle response code.");
			MarketService.logError(o.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	private static final int getResponseCodeFromIntent(Intent i) {
		// getExtras() is used directly, so the intent must carry an extras Bundle; beyond that the
		// rules match getResponseCodeFromBundle.
		Object o = i.getExtras().get(MarketService.RESPONSE_CODE);
		if (o == null) {
			MarketService.logError("Intent with no response code, assuming OK (known issue)");
			return MarketService.BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer)
			return ((Integer) o).intValue();
		else if (o instanceof Long)
			return (int) ((Long) o).longValue();
		else {
			MarketService.logError("Unexpected type for intent response code.");
			MarketService.logError(o.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
		}
	}
	
	/**
	 * Passes when initialization succeeded and both the connection and the interface exist; a
	 * status other than IDLE is only logged and still returns true.
	 */
	public static final boolean checkStatus(int _status,String operation){
		boolean isvalid = true;
		if(misvalidate && mServiceConn != null && mService != null){
			if(mstatus != MarketService.STATUS_IDLE){
				logError("Illegal state for operation (" + operation + "): billing interface is not idle");
			}
		}else{
			logError("Illegal state for operation (" + operation + "): billing interface initialize is uncomplete or invalid");
			isvalid = false;
		}
		return isvalid;
	}
	
	/**
	 * These helpers log under the tag "billing", while queryProduct logs each detail entry under
	 * "market" whatever the debug setting.
	 */
	public static final void logDebug(String msg) { if (mDebugEnabled) Log.d("billing", msg); }
	public static final void logError(String msg) { if (mDebugEnabled) Log.e("billing", "In-app billing error: " + msg); }
	public static final void logWarn(String msg) { if (mDebugEnabled) Log.w("billing", "In-app billing warning: " + msg); }
}
