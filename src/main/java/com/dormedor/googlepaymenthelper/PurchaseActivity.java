package com.dormedor.googlepaymenthelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormedor.googlepaymenthelper.util.IabHelper;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Purchase;

/**
 * Hosts a single purchase flow. It starts the flow in onCreate, forwards activity results to
 * IabHelper, and reports the outcome in onDestroy.
 */
public class PurchaseActivity extends Activity {
    String TAG = "PurchaseActivity";

    private void DebugLog(String str)
    {
        GooglePaymentHelper.getInstance().DebugLog(TAG + " / " + str);
    }

    // 결과값을 임시로 보관한다. (Callback처리 완료된 후 사용하지 않음)
    private IabResult saved_result;
    private Purchase saved_purchase;

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.  The <var>resultCode</var>
     * will be {@link #RESULT_CANCELED} if the activity explicitly returned that, didn't
     * return any result, or crashed during its operation.
     *
     * <p>You will receive this call immediately before onResume() when your activity is re-starting.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     * allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog("onActivityResult :" + requestCode + "," + resultCode);
        // The billing flow returns its result to this activity. It must be passed to IabHelper, or
        // mPurchaseFinishedListener never fires.
        GooglePaymentHelper.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the saved purchase result to the helper's callback.
     */
    @Override
    protected void onDestroy() {
        DebugLog("onDestroy");
        // The listener's saved result is sent as the "purchase" response. If the activity is destroyed
        // before the listener runs, there is no result to send yet.
        if (saved_result != null) {
            GooglePaymentHelper.getInstance().SendResponse(Resp.Result("purchase", saved_result, saved_purchase));
        }
        super.onDestroy();
    }

    /**
     * Called when the activity is starting.  This is where most initialization
     * should go: calling {@link #setContentView(int)} to inflate the
     * activity's UI, using {@link #findViewById} to programmatically interact
     * with widgets in the UI, calling
     * {@link #managedQuery(android.net.Uri, String[], String, String[], String)} to retrieve
     * cursors for accessing data from your application's content provider,
     * etc.
     * <p>
     * <p>You can call {@link #finish} from within this function, in
     * which case onDestroy() will be immediately called after onCreate() without
     * any of the rest of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.
     * <p>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog("onCreate :" + savedInstanceState);
        super.onCreate(savedInstanceState);

        saved_result = null;
        saved_purchase = null;
        String type = getIntent().getStringExtra("type");
        String productId = getIntent().getStringExtra("productId");
        String developerPayload = getIntent().getStringExtra("developerPayload");

        if("subs".equals(type)) {
            // Both flows pass this activity and request code 0, so the result comes back through
            // onActivityResult above.
            GooglePaymentHelper.getInstance().getIabHelper().launchSubscriptionPurchaseFlow(
                    this, productId, 0,
                    mPurchaseFinishedListener, developerPayload);
        } else {
            GooglePaymentHelper.getInstance().getIabHelper().launchPurchaseFlow(
                    this, productId, 0,
                    mPurchaseFinishedListener, developerPayload);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            DebugLog("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isSuccess()) {
                // A successful purchase is added to the shared inventory before the response is
                // sent, so consume() can find it immediately.
                GooglePaymentHelper.getInstance().mInventory.addPurchase(purchase);
                DebugLog("Purchase successful.");
            } else {
                DebugLog("Error purchasing: " + result);
            }

            // The result is only stored here. onDestroy, triggered by finish(), sends it.
            SavePurchaseFinishedResult(result, purchase);
            PurchaseActivity.this.finish();
        }
    };

    private void SavePurchaseFinishedResult(IabResult result, Purchase purchase) {
        saved_result = result;
        saved_purchase = purchase;
    }
}
