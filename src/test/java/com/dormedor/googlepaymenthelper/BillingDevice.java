/*
 * Static helpers through which tests act as the device. install registers a PlayStoreBilling
 * object as the service that binding to the billing intent receives. purchaseScreen replays the
 * screen an activity last started for result and hands back what that screen returned. unity reads
 * the lines logged under the Unity tag, and idleUntil drives the main looper while answers arrive
 * from worker threads. Tests call install before the code under test binds to billing.
 */
package com.dormedor.googlepaymenthelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: Google Play's billing stand-in on the device, its purchase screen, Unity's log. */
public final class BillingDevice {
    private BillingDevice() {
    }

    public static PlayStoreBilling install() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreBilling store = new PlayStoreBilling(app);
        // The intent must match the one the billing code binds with, in both action and package,
        // for Robolectric to hand back store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Shows the purchase screen that the activity started for result; returns the result it gives back. */
    public static Intent purchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What reached Unity, as "GameObject.method: message" lines. */
    public static List<String> unity() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) lines.add(item.msg);
        return lines;
    }

    /** Runs the main thread's tasks until the worker threads' answers have come (at most 5 s). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of one idle plus a 10 ms sleep give the 5 s limit. The condition is checked
        // right after each idle, so an answer that is already posted returns without any sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
