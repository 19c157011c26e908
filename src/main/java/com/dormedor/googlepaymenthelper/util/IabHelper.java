/*
 * Setup, queries, consumption and purchases all go through mService, which startSetup's connection
 * fills and dispose or a disconnect clears. Queries and consumption each run on a new thread and
 * post their listener to the main looper through mMainHandler. A purchase saves its request code,
 * item type and listener, starts the service's purchase screen, and handleActivityResult later
 * matches the result against that saved state. mPurchasedInventory is replaced by each successful
 * query and extended by each successful purchase.
 */
package com.dormedor.googlepaymenthelper.util;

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

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to Google Play's in-app billing service, version 3. startSetup binds the service; queries and
 * consumption run on a worker thread and their listeners run on the main thread; a purchase starts the
 * service's purchase screen for result, and the activity hands that result to handleActivityResult.
 */
public class IabHelper {
    /**
     * 0 and 3 are the service's own response codes; the negative codes are made here for failures
     * the service never reports.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so every asynchronous listener runs on the main thread whichever
     * thread did the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private ServiceConnection mServiceConn;
    /**
     * Written by the connection callbacks on the main thread and read by the query and consume
     * worker threads, hence volatile.
     */
    private volatile IInAppBillingService mService;
    /**
     * Set during setup; when false, inventory queries skip subscriptions entirely.
     */
    private boolean mSubscriptionsSupported;

    // The purchase flow in progress: its request code, item type and listener.
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** The owned purchases: the last successful query's, with each purchase made since added. */
    public Inventory mPurchasedInventory = new Inventory();

    public IabHelper(Context ctx) {
        // The application context is used so the binding and unbinding happen on a context that
        // outlives any one activity.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The same result serves both ways setup can fail to reach a service: bindService
        // refusing, and a null interface from the binder.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // From here on the listener is called from this callback, later than startSetup's
                // return.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required for setup to succeed, whereas a failed
                    // subscription check only sets mSubscriptionsSupported to false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("In-app billing v3 supported; subscriptions " + mSubscriptionsSupported);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        // Setting the package makes the service intent explicit, which bindService requires from
        // Android 5.0 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the listener runs at once, before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(unavailable);
        }
    }

    /** Unbinds the billing service; the helper is not used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // Only unbinds when a binding was made; a failed bind had already cleared mServiceConn.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes any later purchase result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * The flow's state is stored only after the service returns a buy intent, so
     * handleActivityResult matches just a flow that actually started; each failure path reports to
     * the listener synchronously with a null purchase.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Buying " + sku + " (" + itemType + ")");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchasingItemType = itemType;
                mPurchaseListener = listener;
                // The activity's onActivityResult has to pass this request code's result on to
                // handleActivityResult, or the listener is never called.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            // The state was stored before sending failed, so the listener is cleared so that a
            // stray result is not taken for this flow.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands on the purchase screen's result. Returns false when it is not the result of the purchase
     * flow in progress, true once that flow's listener has its outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is taken and cleared before any outcome is built, so each flow is reported
        // at most once.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // The checks run in this order, so a cancelled result with null data reports
        // IABHELPER_BAD_RESPONSE rather than user cancelled.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A result without RESPONSE_CODE counts as success, as getResponseCode reads it.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no purchase data or signature.");
            } else {
                try {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    // Recorded at once, so mPurchasedInventory includes the item before the next
                    // query replaces it.
                    mPurchasedInventory.addPurchase(purchase);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        // The listener runs on whichever thread called handleActivityResult.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Owned purchases only, with no SKU details and no extra SKUs.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener, null);
    }

    /**
     * Queries the owned purchases of both types and, when asked, the details of the owned SKUs and of
     * the listed ones.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final QueryInventoryFinishedListener listener, final List<String> moreSubsSkus) {
        logDebug("Querying inventory.");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each query fills a new Inventory, so an earlier inventory is never changed by a
                // later query.
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    int response = queryTypeInventory(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                    // Subscriptions are queried only after the in-app query succeeded and when
                    // setup found them supported.
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryTypeInventory(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mPurchasedInventory is replaced only on success; on failure the listener
                        // still gets the partly filled inventory.
                        if (finalResult.isSuccess()) mPurchasedInventory = inv;
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned purchases by continuation token, then optionally fetches SKU details.
     * Returns the first non-OK service code, IABHELPER_BAD_RESPONSE for missing lists, or OK; JSON
     * and remote errors propagate to the caller's catch blocks.
     */
    private int queryTypeInventory(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, packageName, itemType, continuationToken);
            int response = getResponseCode(owned);
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            if (purchases == null || signatures == null) return IABHELPER_BAD_RESPONSE;
            // Purchase i is paired with signature i of the other list.
            for (int i = 0; i < purchases.size(); i++) {
                inv.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
            }
            // The loop ends when the service sends no token or an empty one.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        if (!querySkuDetails) return BILLING_RESPONSE_RESULT_OK;
        // Owned and extra SKUs are merged without duplicates in first-seen order: owned [gem10]
        // plus extra [gem10, gem50] queries [gem10, gem50].
        Set<String> skus = new LinkedHashSet<>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) skus.addAll(moreSkus);
        // With no SKUs to ask about, the details call is skipped and the query still succeeds.
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, packageName, itemType, query);
        int response = getResponseCode(details);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        if (list == null) return IABHELPER_BAD_RESPONSE;
        // Details are keyed by productId, so a repeated SKU keeps the last entry.
        for (String json : list) inv.addSkuDetails(new SkuDetails(itemType, json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes by the purchase's token on a new thread and posts the outcome to the main thread;
     * mPurchasedInventory is left unchanged, so the caller removes the SKU if it needs to.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                logDebug(result.toString());
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** A bundle without RESPONSE_CODE means success; the code may come as an Integer or a Long. */
    private static int getResponseCode(Bundle b) {
        // A null bundle also counts as success; a Long code of 1L yields 1.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
