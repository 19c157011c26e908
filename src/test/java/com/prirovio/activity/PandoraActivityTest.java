/*
 * Exercises PandoraActivity, which hosts the Unity player, through the calls the game makes on it:
 * lifecycle forwarding, the kakao* calls, setGCM, device info, ads, CPA, and purchases in modes t,
 * g and s. answer clears the log, makes a call and returns the payload of the first
 * "PandoraManager.method: " line. Other effects are checked through log lines under other tags,
 * toasts, views and fields read by reflection. The paid flags on IAPActivity and Plasma are
 * static, so start resets them before each test.
 */
package com.prirovio.activity;

import static com.dormedor.googlepaymenthelper.BillingDevice.*;
import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.dormedor.googlepaymenthelper.util.Purchase;
import com.feelingk.iap.IAPActivity;
import com.pandorabox.adbanner.AdLayout;
import com.samsungapps.plasma.Plasma;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PandoraActivityTest {
    private ActivityController<PandoraActivity> controller;
    private PandoraActivity a;

    @Before
    public void start() {
        IAPActivity.setPaid(false);
        Plasma.setPaid(false);
        // The launch intent's data URI is the execute URL that getExecuteURL later reports.
        controller = Robolectric.buildActivity(PandoraActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("kakao123://exec?x=1"))).setup();
        a = controller.get();
    }

    /** Makes the game's call and waits for the answer that reaches PandoraManager.method. */
    private String answer(String method, Runnable call) throws Exception {
        // Clearing the log first means only answers to this call can match.
        ShadowLog.clear();
        call.run();
        String prefix = "PandoraManager." + method + ": ";
        idleUntil(() -> unity().stream().anyMatch(l -> l.startsWith(prefix)));
        return unity().stream().filter(l -> l.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private AdLayout adLayer() {
        // Child 0 of the content view is the UnityPlayer and child 1 is the ad layer.
        return (AdLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not in its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Makes the game's kakaoInit call on the activity and waits until Kakao is set up. */
    private static PandoraActivity kakaoReady(PandoraActivity activity) throws Exception {
        activity.kakaoInit("cid", "secret");
        // Setup completes asynchronously; its log line shows that later kakao calls will find it
        // ready.
        idleUntil(() -> logged("PANDORA ACTIVITY", "Kakao init"));
        return activity;
    }

    private String kakaoLoggedIn(PandoraActivity activity) throws Exception {
        kakaoReady(activity);
        return new JSONObject(answer("kakaoLoginComplete", activity::kakaoLogin)).getString("access_token");
    }

    @Test
    public void startHostsThePlayerAndHandsItTheLifecycle() throws Exception {
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // The window must be fullscreen, and the ad layer must stay hidden until showAd.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.GONE, adLayer().getVisibility());
        // The answer is "EXECURL^" followed by the launch intent's data URI.
        assertEquals("EXECURL^kakao123://exec?x=1", answer("kakaoComplete", a::getExecuteURL));

        // A new intent replaces the execute URL, and its PUSH_RECEIVE_EVENT extra is logged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kakao123://exec?y=2")).putExtra("PUSH_RECEIVE_EVENT", "hi"));
        controller.pause().resume();
        a.onConfigurationChanged(new Configuration());
        a.onWindowFocusChanged(true);
        // The back key reaches the player but is not consumed, so both handlers return false.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(logged("PANDORA ACTIVITY", "push message is hi"));
        // Each forwarded call must leave its own line under the UnityPlayer tag; 4 is
        // KEYCODE_BACK.
        for (String call : new String[]{"pause", "resume", "configurationChanged", "windowFocusChanged true", "onKeyDown 4", "onKeyUp 4"}) {
            assertTrue(call, logged("UnityPlayer", call));
        }
        assertEquals("EXECURL^kakao123://exec?y=2", answer("kakaoComplete", a::getExecuteURL));
        controller.pause().stop().destroy();
        assertTrue(logged("UnityPlayer", "quit"));
    }

    @Test
    public void kakaoSignInLastsAcrossRestart() throws Exception {
        // Calling kakaoLogin before kakaoInit must only log "KAKAO is null".
        a.kakaoLogin();
        idleUntil(() -> logged("PANDORA ACTIVITY", "KAKAO is null"));
        kakaoReady(a);
        // With no one signed in, both the login check and the friend list answer under kakaoError.
        assertEquals("LOGINCHECK^false", answer("kakaoError", a::checkKakaoLogined));
        assertTrue(answer("kakaoError", a::getKakaoFriends).startsWith("FRIENDS^"));

        String token = kakaoLoggedIn(a);
        // Signing in also sends the token to setKakaoToken, and the login check then answers with
        // that same token.
        assertTrue(unity().contains("PandoraManager.setKakaoToken: " + token));
        assertEquals(token, answer("kakaoCheckLoginComplete", a::checkKakaoLogined));

        // A new activity, once set up, still finds the token, so the sign-in is kept beyond the
        // activity that made it.
        PandoraActivity restarted = kakaoReady(Robolectric.buildActivity(PandoraActivity.class).setup().get());
        assertEquals(token, answer("kakaoCheckLoginComplete", restarted::checkKakaoLogined));
        assertTrue(answer("kakaoComplete", restarted::kakaoLogout).startsWith("LOGOUT^"));
        // After logout, neither this activity nor one started later finds a sign-in.
        assertEquals("LOGINCHECK^false", answer("kakaoError", restarted::checkKakaoLogined));
        PandoraActivity signedOut = kakaoReady(Robolectric.buildActivity(PandoraActivity.class).setup().get());
        assertEquals("LOGINCHECK^false", answer("kakaoError", signedOut::checkKakaoLogined));
        kakaoLoggedIn(restarted);
        assertTrue(answer("kakaoComplete", restarted::kakaoUnregister).startsWith("UNREGISTER^"));
    }

    @Test
    public void kakaoSocial() throws Exception {
        kakaoLoggedIn(a);
        assertEquals(0, new JSONObject(answer("kakaoFreindsComplete", a::getKakaoFriends)).getJSONArray("friends").length());
        assertTrue(new JSONObject(answer("myKakaoInfo", a::getMyKakaoInfo)).has("user_id"));

        // The first 8 characters of the answer precede the JSON of the sent message; receiver 42
        // comes back as the string "42".
        JSONObject sent = new JSONObject(answer("kakaoComplete", () -> a.sendKakaoMessage(42, "hi", "stage=3")).substring(8));
        assertEquals("42", sent.getString("receiver_id"));
        assertFalse(sent.getBoolean("is_room"));
        // Both metainfo entries carry the game's parameter as executeurl with "state=" in front;
        // the first entry is for android.
        JSONArray meta = sent.getJSONArray("metainfo");
        assertEquals("android", meta.getJSONObject(0).getString("os"));
        assertEquals("state=stage=3", meta.getJSONObject(0).getString("executeurl"));
        assertEquals("state=stage=3", meta.getJSONObject(1).getString("executeurl"));

        // A room message sets is_room, and an empty parameter leaves executeurl out.
        sent = new JSONObject(answer("kakaoComplete", () -> a.sendKakaoRoomMessage(42, "hi", "")).substring(8));
        assertTrue(sent.getBoolean("is_room"));
        assertFalse(sent.getJSONArray("metainfo").getJSONObject(0).has("executeurl"));

        ShadowLog.clear();
        // Two sends in a row must both be answered; neither one replaces the other.
        a.sendKakaoMessage(1, "first", "");
        a.sendKakaoMessage(2, "second", "");
        idleUntil(() -> unity().stream().anyMatch(l -> l.contains("\"receiver_id\":\"1\""))
                && unity().stream().anyMatch(l -> l.contains("\"receiver_id\":\"2\"")));
        a.sendKakaoPaymentInfo("google", "1.99", "USD");
        a.sendKakaoPaymentInfo("google", "2.99", "KRW");
        idleUntil(() -> logged("PANDORA ACTIVITY", "\"currency\":\"USD\"") && logged("PANDORA ACTIVITY", "\"currency\":\"KRW\""));
    }

    @Test
    public void pushRegistrationIdIsKept() throws Exception {
        String id = answer("pushRegID", () -> a.setGCM("app", "1234"));
        // The registration id starts with the sender id and a colon, and a second setGCM call
        // answers the same id.
        assertTrue(id.startsWith("1234:"));
        assertEquals(id, answer("pushRegID", () -> a.setGCM("app", "1234")));
    }

    @Test
    public void deviceInfoAndEcho() throws Exception {
        Shadows.shadowOf(AccountManager.get(a)).addAccount(new Account("me@gmail.com", "com.google"));
        Shadows.shadowOf(AccountManager.get(a)).addAccount(new Account("me@mail.test", "org.other"));
        String info = answer("setDeviceInfo", a::getDeviceInfo);
        // The info is pipe-separated: model, Android release, an unchecked field, the com.google
        // account (the org.other one is skipped), then a 36-character id that stays the same
        // between calls.
        String[] parts = info.split("\\|");
        assertEquals(Build.MODEL, parts[0]);
        assertEquals(Build.VERSION.RELEASE, parts[1]);
        assertEquals("me@gmail.com", parts[3]);
        assertEquals(36, parts[4].length());
        assertEquals(info, answer("setDeviceInfo", a::getDeviceInfo));
        assertEquals("android Message:\t unityMessage -> hello", answer("AndroidLog", () -> a.echoMessage("hello")));
    }

    @Test
    public void adsAndCpa() throws Exception {
        a.regAd("admob", "id1");
        a.startAd();
        // The ad view is added asynchronously; "admob" gives a single view labelled ADMOB.
        idleUntil(() -> adLayer().getChildCount() == 1);
        assertEquals("ADMOB", ((TextView) adLayer().getChildAt(0)).getText().toString());
        a.showAd();
        idleUntil(() -> adLayer().getVisibility() == View.VISIBLE);
        // showAd makes the layer visible at the bottom centre, and hideAd hides it again.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, adLayer().getGravity());
        a.hideAd();
        idleUntil(() -> adLayer().getVisibility() == View.GONE);
        a.regAd("other", "id2");
        a.startAd();
        idleUntil(() -> ((TextView) adLayer().getChildAt(0)).getText().toString().equals("CAULY"));

        // An empty id makes startCPA use a fixed default id, as the Cashslide log shows, while a
        // given id is used as it is.
        a.startCPA("");
        idleUntil(() -> logged("Cashslide", "app g47d0037"));
        a.startCPA("x");
        idleUntil(() -> logged("Cashslide", "app x"));
    }

    @Test
    public void tStorePurchaseAuthAndUse() throws Exception {
        a.initIAP("t", "app1");
        // While unpaid, the purchase answers onDlgPurchaseCancel under itemPurchease_Error; once
        // paid, it answers with the item id.
        assertEquals("onDlgPurchaseCancel", answer("itemPurchease_Error", () -> a.purchaseItem("t", "item1")));
        IAPActivity.setPaid(true);
        assertEquals("item1", answer("itemPurchease_Complete", () -> a.purchaseItem("t", "item1")));
        a.sendItemAuthWrapper("item1");
        assertEquals("item1 : 1 : ", ShadowToast.getTextOfLatestToast());
        a.sendItemWholeAuthWrapper();
        assertEquals("item1 : item1\n", ShadowToast.getTextOfLatestToast());
        a.sendItemUseWrapper("item1");
        assertEquals("item1 : item1 : 0", ShadowToast.getTextOfLatestToast());
        // Using the same item a second time answers error 8.
        assertEquals("8", answer("itemPurchease_Error", () -> a.sendItemUseWrapper("item1")));
    }

    /** Buys sku on Google Play: the purchase screen's result comes back to the activity. */
    private Purchase googleBought(String sku) throws Exception {
        // The screen's result goes back to the activity with request code 0, and the purchase is
        // then read from the helper's inventory.
        a.purchaseItem("g", sku);
        Intent screen = purchaseScreen(a);
        assertEquals(sku, answer("itemPurchase_Complete", () -> a.onActivityResult(0, Activity.RESULT_OK, screen)));
        return a.mIabHelper.mPurchasedInventory.getPurchase(sku);
    }

    @Test
    public void googlePlayPurchaseRestoreAndConfirm() throws Exception {
        // The service is installed before initIAP so that its setup can bind, and one main-looper
        // idle lets that setup finish.
        PlayStoreBilling store = install();
        a.initIAP("g", "");
        idleUntil(() -> true);
        assertTrue(answer("itemPurchase_Error", () -> a.purchaseItem("g", "gem10")).contains("response 1"));

        store.setPaid(true);
        Purchase p = googleBought("gem10");
        // restoreIAP sends the owned purchase's original JSON and, on a separate line, its
        // signature.
        assertEquals(p.getOriginalJson(), answer("_SecBillingSignedData", () -> a.restoreIAP("g")));
        assertTrue(unity().contains("PandoraManager._SecBillingSignature: " + p.getSignature()));
        String both = p.getOrderId() + "," + googleBought("gem50").getOrderId();
        // confirmOrderID takes comma-separated order ids. The unknown id is passed along with the
        // others, and both bought items must leave the inventory.
        a.confirmOrderID(both + ",unknown");
        idleUntil(() -> !a.mIabHelper.mPurchasedInventory.hasPurchase("gem10") && !a.mIabHelper.mPurchasedInventory.hasPurchase("gem50"));
    }

    @Test
    public void samsungPurchase() throws Exception {
        a.initIAP("sd", "group1");
        // Mode "sd" sets the plasma developerFlag to 1 and "s" sets it to 0; while unpaid, the
        // purchase answers fail.
        assertEquals(1, field(field(a, "_plasma"), "developerFlag"));
        assertEquals("fail", answer("itemPurchease_Error", () -> a.purchaseItem("s", "item1")));
        Plasma.setPaid(true);
        a.initIAP("s", "group1");
        assertEquals(0, field(field(a, "_plasma"), "developerFlag"));
        assertEquals("item1", answer("itemPurchease_Complete", () -> a.purchaseItem("s", "item1")));
        // Two purchases started back to back must both complete.
        a.purchaseItem("s", "item2");
        a.purchaseItem("s", "item3");
        idleUntil(() -> unity().contains("PandoraManager.itemPurchease_Complete: item2")
                && unity().contains("PandoraManager.itemPurchease_Complete: item3"));
    }
}
