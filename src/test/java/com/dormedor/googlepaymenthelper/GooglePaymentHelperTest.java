/*
 * Drives GooglePaymentHelper the way the Unity side would and checks the JSON envelopes it logs
 * for the Shop.OnBilling receiver. Each test starts from a cleared singleton and a fresh activity
 * holding a UnityPlayer. initialized installs the billing service, runs init and loads the SKU
 * lists, waiting for one answer after each step. Answers are read back from the Unity log either
 * by count, with unity().size(), or through last, so a test that waits for a message must know how
 * many came before it.
 */
package com.dormedor.googlepaymenthelper;

import static com.dormedor.googlepaymenthelper.BillingDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentHelperTest {
    private Activity activity;
    private GooglePaymentHelper helper;

    @Before
    public void startAsUnity() throws Exception {
        // getInstance keeps one helper in a static field; nulling it gives each test its own
        // helper instead of one bound in an earlier test.
        Field single = GooglePaymentHelper.class.getDeclaredField("_instance");
        single.setAccessible(true);
        single.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UnityPlayer(activity);
        helper = GooglePaymentHelper.getInstance();
    }

    /**
     * Walks the Unity log from newest to oldest and returns the latest envelope whose req matches,
     * or null if there is none. Every line must start with "Shop.OnBilling: " and hold JSON, or
     * the parse throws.
     */
    private JSONObject last(String req) throws Exception {
        for (int i = unity().size() - 1; i >= 0; i--) {
            JSONObject o = new JSONObject(unity().get(i).substring("Shop.OnBilling: ".length()));
            if (o.getString("req").equals(req)) return o;
        }
        return null;
    }

    private PlayStoreBilling initialized() throws Exception {
        PlayStoreBilling store = install();
        helper.initUnity("Shop", "OnBilling");
        // Waits for the init answer, so that the inventory request below runs after setup has
        // finished.
        idleUntil(() -> unity().size() == 1);
        helper.setSkuList(new String[]{"gem10", "gem50"});
        helper.setSubsSkuList(new String[]{"vip"});
        helper.updateInventory();
        idleUntil(() -> unity().size() == 2);
        return store;
    }

    /** Unity's purchase call; the host creates PurchaseActivity, shows the screen, destroys it when it finishes. */
    private void buy(boolean subscription, String sku) throws Exception {
        if (subscription) helper.subscribe(sku, "payload"); else helper.purchase(sku, "payload");
        // getNextStartedActivity removes the intent it returns, so each buy picks up the activity
        // started by its own call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started).create();
        // If create has already finished the activity, no purchase screen was launched and there
        // is no result to hand back.
        if (!controller.get().isFinishing()) {
            controller.get().onActivityResult(0, Activity.RESULT_OK, purchaseScreen(controller.get()));
        }
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void initReportsOkOrUnavailableService() throws Exception {
        // No billing service is installed yet, so init answers err with errorCode 3, Google Play's
        // billing-unavailable response.
        helper.initUnity("Shop", "OnBilling");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("err", last("init").getString("code"));
        assertEquals(3, new JSONObject(last("init").getString("data")).getInt("errorCode"));

        // Clearing the log lets initialized count its answers from zero again.
        ShadowLog.clear();
        initialized();
        assertEquals("Shop.OnBilling: {\"req\":\"init\",\"code\":\"ok\",\"data\":\"\"}", unity().get(0));
        // With debug mode on, a third answer (a second updateInventory) is awaited, and both the
        // helper and IabHelper must have logged under their own tags.
        helper.setDebugMode(true);
        helper.updateInventory();
        idleUntil(() -> unity().size() == 3);
        assertFalse(ShadowLog.getLogsForTag("GooglePaymentHelper").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());
    }

    @Test
    public void inventoryListsSkusAndPurchases() throws Exception {
        // Before any inventory has loaded, both getters return null rather than empty JSON.
        assertNull(helper.getAllSkuDetails());
        assertNull(helper.getAllPurchases());
        initialized();
        assertEquals("ok", last("updateInventory").getString("code"));
        JSONArray skus = new JSONArray(helper.getAllSkuDetails());
        // The two in-app SKUs come first and the subscription vip comes last, at index 2.
        assertEquals(3, skus.length());
        assertEquals("vip", new JSONObject(skus.getString(2)).getString("productId"));
        assertEquals("[]", helper.getAllPurchases());
    }

    @Test
    public void purchaseUnpaidThenPaid() throws Exception {
        PlayStoreBilling store = initialized();
        // The store is not yet paid, so the purchase answers errorCode 1, the user-cancel
        // response, and nothing is owned.
        buy(false, "gem10");
        assertEquals(1, new JSONObject(last("purchase").getString("data")).getInt("errorCode"));
        assertEquals("[]", helper.getAllPurchases());

        store.setPaid(true);
        // Creating and destroying PurchaseActivity without a screen result must send nothing to
        // Unity; sent holds the count to compare against.
        int sent = unity().size();
        helper.purchase("gem50", "payload");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(PurchaseActivity.class, started).create().destroy();
        assertEquals(sent, unity().size());
        buy(false, "gem10");
        // A successful purchase answers with data that holds itemType, the purchase JSON carrying
        // the payload passed in, and a non-empty signature.
        JSONObject data = new JSONObject(last("purchase").getString("data"));
        assertEquals("inapp", data.getString("itemType"));
        assertEquals("gem10", new JSONObject(data.getString("purchaseJson")).getString("productId"));
        assertEquals("payload", new JSONObject(data.getString("purchaseJson")).getString("developerPayload"));
        assertFalse(data.getString("signature").isEmpty());
        assertTrue(helper.getAllPurchases().contains("gem10"));

        buy(true, "vip");
        assertEquals("subs", new JSONObject(last("purchase").getString("data")).getString("itemType"));
    }

    @Test
    public void consumeOwnedItemAndRequeryOnBroadcast() throws Exception {
        PlayStoreBilling store = initialized();
        store.setPaid(true);
        buy(false, "gem10");
        int before = unity().size();
        // gem50 was never bought, and the test counts on consuming it adding no answer, so exactly
        // one consume answer arrives, for gem10.
        helper.consume("gem50");
        helper.consume("gem10");
        idleUntil(() -> unity().size() == before + 1);
        assertEquals("ok", last("consume").getString("code"));
        assertEquals("[]", helper.getAllPurchases());

        // A second init adds one answer. The PURCHASES_UPDATED broadcast then triggers an
        // inventory query whose answer is the third new line, at index before + 2. substring(15)
        // leaves a space before the brace, which the JSON parser skips.
        helper.init(activity, true);
        idleUntil(() -> unity().size() == before + 2);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idleUntil(() -> unity().size() == before + 3);
        assertEquals("updateInventory", new JSONObject(unity().get(before + 2).substring(15)).getString("req"));

        helper.destroy();
        // destroy must unbind exactly one service connection, which Robolectric records.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void responseEnvelope() throws Exception {
        // Resp.Result nests the data object as a JSON string. Response 8 maps to code err with
        // errorMessage and errorCode, and response 0 with a purchase maps to ok with that
        // purchase's signature.
        assertEquals("{\"req\":\"consume\",\"code\":\"err\",\"data\":\"{\\\"errorMessage\\\":\\\"x\\\",\\\"errorCode\\\":8}\"}",
                Resp.Result("consume", new IabResult(8, "x"), null));
        Purchase p = new Purchase("inapp", "{\"productId\":\"a\"}", "sig");
        JSONObject ok = new JSONObject(Resp.Result("purchase", new IabResult(0, "ok"), p));
        assertEquals("ok", ok.getString("code"));
        assertEquals("sig", new JSONObject(ok.getString("data")).getString("signature"));
    }
}
