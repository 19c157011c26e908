/*
 * Drives PandoraActivity and three plugin singletons only through call(), which finds methods by
 * name and argument count, so private and static members are reached as well. Order matters: the
 * activity is set up first, and each plugin is obtained with getInstance and given its init or
 * context before its other calls. Asynchronous results are awaited with BillingDevice.idleUntil,
 * either on a log line or on the lines gathered by BillingDevice.unity(), and those lines are
 * printed at the end.
 */
package com.prirovio.activity;

import android.content.Intent;
import android.net.Uri;

import com.dormedor.googlepaymenthelper.BillingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Does Unity's part, and no more: starts PandoraActivity on the Robolectric device with Google Play's
 * billing stand-in, calls the bridges by name as the game's scripts do (Unity's AndroidJavaObject goes
 * through JNI, which ignores access), and prints what came back and what reached Unity.
 * Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Takes the first declared method whose name and argument count match; parameter types are not
     * compared and inherited methods are not searched. A Class target means a static call with a
     * null receiver. Primitive arguments arrive boxed, for example 60000 as an Integer, and invoke
     * unboxes them.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target instanceof Class ? null : target, args);
                System.out.println("call " + type.getSimpleName() + "." + method + " -> " + result);
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void playTheGame() throws Exception {
        BillingDevice.install();
        // setup takes the activity through create, start and resume, with a VIEW intent whose data
        // is the kakao123 URI.
        Robolectric.buildActivity(PandoraActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kakao123://exec?stage=1"))).setup();
        PandoraActivity pandora = PandoraActivity.instance;

        call(pandora, "getExecuteURL");
        call(pandora, "kakaoInit", "client-id", "client-secret");
        // The login waits until the activity has logged Kakao init under its tag.
        BillingDevice.idleUntil(() -> ShadowLog.getLogsForTag("PANDORA ACTIVITY").stream().anyMatch(i -> i.msg.equals("Kakao init")));
        call(pandora, "kakaoLogin");
        call(pandora, "setGCM", "app", "1234");
        call(pandora, "getDeviceInfo");
        // Continues only once at least five lines have reached Unity.
        BillingDevice.idleUntil(() -> BillingDevice.unity().size() >= 5);

        Object deviceHelper = call(Class.forName("com.dormedor.devicehelper.DeviceHelper"), "getInstance");
        call(deviceHelper, "initUnity");
        call(deviceHelper, "setAlarm", 60000, "Energy", "Your energy is full", "", 1, "stage=2");

        Object candy = call(Class.forName("com.dormedor.candystate2.CandyPlugin"), "getInstance");
        call(candy, "setContext", pandora);
        call(candy, "GetSDK");
        call(candy, "AndroidVersionCheck", "PandoraManager", "OnVersion");

        Object billing = call(Class.forName("com.dormedor.googlepaymenthelper.GooglePaymentHelper"), "getInstance");
        call(billing, "initUnity", "Shop", "OnBilling");
        // The billing calls below wait for the first reply addressed to Shop.OnBilling.
        BillingDevice.idleUntil(() -> BillingDevice.unity().stream().anyMatch(l -> l.startsWith("Shop.OnBilling")));
        // The cast makes varargs pass the String[] as one argument; without it the array itself
        // would become the argument list and the method would receive a plain String.
        call(billing, "setSkuList", (Object) new String[]{"gem10"});
        call(billing, "updateInventory");
        BillingDevice.idleUntil(() -> BillingDevice.unity().stream().anyMatch(l -> l.contains("updateInventory")));
        call(billing, "getAllSkuDetails");

        System.out.println("What reached Unity:");
        for (String line : BillingDevice.unity()) System.out.println("  " + line);
    }
}
