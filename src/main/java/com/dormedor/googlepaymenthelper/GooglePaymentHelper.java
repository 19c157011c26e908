/*
 * Bridges a Unity game to the in-app billing helper through one shared instance. initUnity looks
 * up UnityPlayer by reflection, routes every result through cbResult to UnitySendMessage and
 * starts billing setup; each result is a JSON string built by Resp and tagged with its request
 * name. Inventory queries fill mInventory, which getAllSkuDetails, getAllPurchases and consume
 * read and which PurchaseActivity and the consume listener update. Calls therefore need an order:
 * initUnity, then the SKU lists, then updateInventory, and only after its response purchase,
 * subscribe or consume.
 */
package com.dormedor.googlepaymenthelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;
import com.dormedor.googlepaymenthelper.util.IabBroadcastReceiver;
import com.dormedor.googlepaymenthelper.util.IabHelper;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Inventory;
import com.dormedor.googlepaymenthelper.util.Purchase;
import com.dormedor.googlepaymenthelper.util.SkuDetails;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GooglePaymentHelper implements IabBroadcastReceiver.IabBroadcastListener {

    String TAG = "GooglePaymentHelper";
    private static GooglePaymentHelper _instance = null;
    interface IGooglePaymentResultCallback {
        // 결과값 전달시 호출받는 부분
        void SendResultData(String result);
    }

    /**
     * Null before init and after destroy; the async listeners test it to detect disposal.
     */
    private IabHelper mIabHelper;
    private boolean debugMode = false;
    /**
     * Null until initUnity succeeds; until then SendResponse drops every result.
     */
    IGooglePaymentResultCallback cbResult;

    //For Google In-App Billing SKU List
    private ArrayList<String> mSkuList;
    private ArrayList<String> mSubsSkuList;
    /**
     * Null until the first successful inventory query; a failed query keeps the previous value.
     */
    Inventory mInventory;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Creates the instance on the first call and returns the same one afterwards; PurchaseActivity
     * reaches the helper only through here.
     */
    public static GooglePaymentHelper getInstance() {
        if (_instance == null) {
            _instance = new GooglePaymentHelper();
        }

        return _instance;
    }

    /**
     * Protected so PurchaseActivity can log through the same debug switch.
     */
    protected void DebugLog(String str)
    {
        if(debugMode == false) return;
        Log.d(TAG, str);
    }

    /**
     * Also forwarded to an existing IabHelper; init applies it to a newly created one.
     */
    public void setDebugMode(boolean enable)
    {
        debugMode = enable;
        if(mIabHelper != null)
        {
            mIabHelper.enableDebugLogging(debugMode);
        }
    }

    protected void SendResponse(String result)
    {
        if(cbResult != null)
        {
            cbResult.SendResultData(result);
        }
    }

    private Method _unitySendMessage;
    private Class<?> _unityPlayerClass;
    private String _cbGameObject;
    private String _cbMethodName;

    /**
     * If UnityPlayer or its UnitySendMessage(String, String, String) cannot be found, this logs
     * and returns before setting the callback or starting billing.
     */
    public void initUnity(String goName, String methodName) {
        _cbGameObject = goName;
        _cbMethodName = methodName;

        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unitySendMessage = _unityPlayerClass.getMethod("UnitySendMessage",
                    String.class, String.class, String.class);

        } catch (Exception ex) {
            Log.i(TAG, "initUnity : " + ex.getMessage());
            return;
        }

        // 결과 콜백 초기화
        cbResult = new IGooglePaymentResultCallback() {
            @Override
            public void SendResultData(String result) {
                // Unity로 전송
                GooglePaymentHelper.this.UnitySendResponse(result);
            }
        };

        // Initialize Google In-App Billing
        init(getActivity(), false);
    }

    protected void UnitySendResponse(String result) {
        try {
            // UnitySendMessage is static, so invoke gets a null receiver; on failure the
            // undelivered result is written to the log.
            _unitySendMessage.invoke(null, _cbGameObject, _cbMethodName, result);
        } catch (Exception ex) {
            Log.i(TAG, "UnitySendMessage Exception : " + ex.getMessage() + ", result : " + result);
        }
    }    // Main Activity를 얻어온다.

    protected Activity getActivity() {
        try {
            // Reads UnityPlayer's static currentActivity field and returns null if it cannot be
            // read.
            return (Activity) _unityPlayerClass.getField("currentActivity").get(_unityPlayerClass);
        } catch (Exception ex) {
            Log.i(TAG, "initUnity : " + ex.getMessage());
            return null;
        }
    }

    protected Context getContext() {
        return getActivity().getApplicationContext();
    }

    protected IabHelper getIabHelper() {
        return mIabHelper;
    }

    /**
     * Setup runs asynchronously, and the "init" response is sent on success and failure alike
     * before the failure check. initUnity passes false, so on that path no PURCHASES_UPDATED
     * receiver is registered.
     */
    protected void init(Activity activity, boolean bBroadcast) {
        DebugLog("init");
        mIabHelper = new IabHelper(activity.getApplicationContext());
        mIabHelper.enableDebugLogging(debugMode);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        DebugLog("Starting setup.");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DebugLog("Setup finished.");
                SendResponse(Resp.Result("init", result));
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    DebugLog("Problem setting up in-app billing: " + result);
                    return;
                } else {

                    if (bBroadcast == true) {
                        // BroadcastReceiver 등록
                        mBroadcastReceiver = new IabBroadcastReceiver(GooglePaymentHelper.this);
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        // Registered on the application context, the same context getContext gives
                        // destroy for unregistering.
                        activity.getApplicationContext().registerReceiver(mBroadcastReceiver, broadcastFilter);
                    }
                }
            }
        });
    }

    public void destroy() {
        //클래스 소멸시 구글 영수증 리시버 분리
        if (mBroadcastReceiver != null) {
            // BroadcastReceiver 해제
            getContext().unregisterReceiver(mBroadcastReceiver);
        }

        DebugLog("Destroying helper.");
        // After dispose the field is set to null so late inventory and consume callbacks return
        // without acting.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    public void setSkuList(String[] skuList)
    {
        // A null or empty array leaves the list null; otherwise the elements are copied into a new
        // list, so later changes to the array are not seen.
        mSkuList = null;

        //if array have sku data
        if(skuList!=null && skuList.length>0)
        {
            mSkuList = new ArrayList<String>(Arrays.asList(skuList));
        }
    }

    public void setSubsSkuList(String[] subsSkuList)
    {
        //reset subsSkuList
        mSubsSkuList = null;

        //if array have subs skulist
        if(subsSkuList!=null && subsSkuList.length>0)
        {
            mSubsSkuList = new ArrayList<String>(Arrays.asList(subsSkuList));
        }
    }

    void updateInventory() {
        // Runs the query on the Unity activity's UI thread; the result arrives through
        // mGotInventoryListener as an "updateInventory" response.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGoogleInAppBillingInventory();
            }
        });
    }

    //delegate receiver
    @Override
    public void receivedBroadcast() {
        DebugLog("Received broadcast notification. Querying inventory.");
        // Starts the query on the thread delivering the broadcast, without the UI-thread hop used
        // by updateInventory.
        updateGoogleInAppBillingInventory();
    }

    private void updateGoogleInAppBillingInventory()
    {
        // Passes both SKU lists; either may be null when its setter got no items.
        mIabHelper.queryInventoryAsync(true, mSkuList,
                mGotInventoryListener,mSubsSkuList);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                DebugLog("Failed to query inventory: " + result);
                SendResponse(Resp.Result("updateInventory", result));
                return;
            }

            // Replaces the whole cached inventory, including purchases PurchaseActivity added
            // earlier.
            mInventory = inventory;

            DebugLog("Query inventory was successful.");
            SendResponse(Resp.Result("updateInventory", result));
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;

            if (result.isSuccess()) {
                DebugLog("Consumption successful. Provisioning.");

                // On success the SKU is removed from the cache, so a second consume of the same
                // product sends nothing until a query shows it again.
                if (mInventory.hasPurchase(purchase.getSku())) {
                    mInventory.erasePurchase(purchase.getSku());
                }

            } else {
                DebugLog("Error while consuming: " + result);
            }
            // Sent on both outcomes; Resp reads the purchase fields only on success.
            SendResponse(Resp.Result("consume", result, purchase));
            DebugLog("End consumption flow.");
        }
    };

    // 모든 SKU 정보를 JSON 포멧으로 반환한다.
    public String getAllSkuDetails() {
        // Null before the first successful query.
        if (mInventory == null) return null;

        ArrayList<String> skuDetails = new ArrayList<String>();
        Gson gson = new Gson();

        for(SkuDetails sku : mInventory.getAllSkuDetails()) {
            skuDetails.add(sku.getJson());
        }

        // Each element is already a JSON string, so the result is an array of strings: SKU JSON
        // {"productId":"gem"} appears as the element "{\"productId\":\"gem\"}" and must be parsed
        // twice.
        return gson.toJson(skuDetails);
    }

    // 모든 Purchase 정보를 JSON 포멧으로 반환한다.
    public String getAllPurchases() {
        if (mInventory == null) return null;

        ArrayList<Map<String, String>> purchases = new ArrayList<Map<String, String>>();
        Gson gson = new Gson();

        // Each purchase becomes an object with itemType, purchaseJson and signature, the same
        // fields Resp sends for one purchase; purchaseJson stays an embedded JSON string.
        for(Purchase purchase : mInventory.getAllPurchases()) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("itemType", purchase.getItemType());
            item.put("purchaseJson", purchase.getOriginalJson());
            item.put("signature", purchase.getSignature());
            purchases.add(item);
        }

        return gson.toJson(purchases);
    }

    public void purchase(final String productId, final String developerPayload) {
        DebugLog("purchase : " + productId);

        Intent intent = new Intent(getContext(), PurchaseActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty type makes PurchaseActivity use the one-time purchase flow; subscribe passes
        // "subs" instead.
        intent.putExtra("type", "");
        intent.putExtra("productId", productId);
        intent.putExtra("developerPayload", developerPayload);
        getContext().startActivity(intent);
    }

    public void subscribe(String subscriptionId, String developerPayload) {
        DebugLog("subscribe : " + subscriptionId);

        Intent intent = new Intent(getContext(), PurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", "subs");
        intent.putExtra("productId", subscriptionId);
        intent.putExtra("developerPayload", developerPayload);
        getContext().startActivity(intent);
    }

    public void consume(final String productId) {
        // item을 소지하고 있고
        if(mInventory.hasPurchase(productId))
        {
            // 아이템 Consume Process를 진행한다.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The purchase is looked up again on the UI thread, when the consume actually
                    // starts.
                    mIabHelper.consumeAsync(mInventory.getPurchase(productId), mConsumeFinishedListener);
                }
            });
        }
    }
}
