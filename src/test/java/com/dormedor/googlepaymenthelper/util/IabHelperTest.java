/*
 * Runs IabHelper directly against the installed, paid billing service and collects every IabResult
 * in one list. It then checks the failure paths of handleActivityResult and consumeAsync by the
 * order of their response codes.
 */
package com.dormedor.googlepaymenthelper.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dormedor.googlepaymenthelper.BillingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    @Test
    public void purchaseAndConsumeFailurePaths() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingDevice.install().setPaid(true);
        IabHelper iab = new IabHelper(activity);
        List<IabResult> results = new ArrayList<>();
        iab.startSetup(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Setup answers through the main looper, so one idle delivers its success; removing it
        // leaves the list holding only purchase results.
        assertTrue(results.remove(0).isSuccess());
        IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> results.add(result);

        iab.launchPurchaseFlow(activity, "a", 5, listener, "");
        Intent screen = BillingDevice.purchaseScreen(activity);
        // Request code 4 does not match the flow launched with 5, so that result is not handled.
        // Once the cancelled result has been handled, a repeat with 5 is not handled either.
        assertFalse(iab.handleActivityResult(4, Activity.RESULT_OK, screen));
        assertTrue(iab.handleActivityResult(5, Activity.RESULT_CANCELED, screen));
        assertFalse(iab.handleActivityResult(5, Activity.RESULT_OK, screen));

        iab.launchPurchaseFlow(activity, "b", 5, listener, "");
        // A missing RESPONSE_CODE and missing data both end in IABHELPER_BAD_RESPONSE, while an
        // explicit code 6 is passed through unchanged.
        assertTrue(iab.handleActivityResult(5, Activity.RESULT_OK, new Intent()));
        iab.launchPurchaseFlow(activity, "c", 5, listener, "");
        assertTrue(iab.handleActivityResult(5, Activity.RESULT_OK, null));
        iab.launchPurchaseFlow(activity, "d", 5, listener, "");
        assertTrue(iab.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)));
        // Relaunching "a", whose screen was already sent, gives the listener response 7, item
        // already owned, without any activity result.
        iab.launchPurchaseFlow(activity, "a", 5, listener, "");

        int[] codes = new int[results.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = results.get(i).getResponse();
        assertArrayEquals(new int[]{IabHelper.IABHELPER_USER_CANCELLED, IabHelper.IABHELPER_BAD_RESPONSE,
                IabHelper.IABHELPER_BAD_RESPONSE, 6, 7}, codes);

        // A token the store does not know gets response 8, item not owned. It arrives off the main
        // thread, hence idleUntil.
        iab.consumeAsync(new Purchase("inapp", "{\"productId\":\"x\",\"purchaseToken\":\"none\"}", "s"),
                (purchase, result) -> results.add(result));
        BillingDevice.idleUntil(() -> results.size() == 6);
        assertEquals(8, results.get(5).getResponse());
    }
}
