/*
 * Exercises DeviceHelper as a Unity host: a UnityPlayer is made on a test activity, and initUnity
 * copies the manifest flags into default preferences before each test. Alarm ids are handed out
 * from -2 downward, and the scheduled, fired and cancelled alarms are checked through the shadow
 * alarm and notification managers. Further tests cover GCM setup with and without Play Services,
 * push messages gated by fg_show_gcm, the one-shot exec parameter, device info and the clipboard.
 */
package com.dormedor.devicehelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private Activity activity;
    private DeviceHelper helper;
    private SharedPreferences prefs;

    @Before
    public void startAsUnity() {
        // The launch URI's query a=1 is what getExecParam returns once.
        activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("?a=1"))).setup().get();
        new UnityPlayer(activity);
        helper = DeviceHelper.getInstance();
        helper.initUnity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends the alarm's PendingIntent and runs the main looper, so the posted notification exists
     * afterwards.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initCopiesManifestFlagsForUnityAndCocos() {
        assertTrue(prefs.getBoolean("fg_show_alarm", false));
        assertTrue(prefs.getBoolean("fg_show_gcm", false));

        // With preferences cleared and no Unity activity, initCocos2dx has to find the Cocos2dx
        // activity on its own to set the flags again.
        prefs.edit().clear().commit();
        UnityPlayer.currentActivity = null;
        Cocos2dxActivity cocos = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        helper.initCocos2dx();
        SharedPreferences cocosPrefs = PreferenceManager.getDefaultSharedPreferences(cocos);
        assertTrue(cocosPrefs.getBoolean("fg_show_alarm", false));
        assertTrue(cocosPrefs.getBoolean("fg_show_gcm", false));
        // The cleared preferences restart alarm ids at -2.
        assertEquals(-2, helper.setAlarm(1000, "T", "M", "", 1, ""));
    }

    @Test
    public void alarmFiresIntoNotificationThatOpensTheApp() throws Exception {
        long before = System.currentTimeMillis();
        // Ids count down from -2: the first alarm gets -2 and the next -3.
        assertEquals(-2, helper.setAlarm(60000, "Title", "Msg", "", 7, "a=1"));
        assertEquals(-3, helper.setAlarm(60000, "Title", "Msg", "", 8, ""));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The first argument is a delay in milliseconds; the trigger must fall within 5 seconds of
        // now plus 60000.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 60000) < 5000);

        fire(alarm);
        // The fifth argument of setAlarm is the notification id, here 7.
        Notification n = shadowOf(notifications()).getNotification(7);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Msg", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.prirovio.activity.PandoraActivity", open.getComponent().getClassName());
        assertEquals("?a=1", open.getDataString());
        // Firing removes the alarm's record from alarmDatas.
        assertFalse(prefs.getString("alarmDatas", "").contains("-2"));
    }

    @Test
    public void alarmWithPictureCarriesIt() throws Exception {
        File png = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture is passed as a file URI.
        helper.setAlarm(1000, "Pic", "Msg", png.toURI().toString(), 3, "");
        fire(alarms().getNextScheduledAlarm());
        // The picture loads off the main thread, so this polls up to 100 times at 20 ms, about 2
        // seconds, idling the looper on each pass.
        for (int i = 0; i < 100 && shadowOf(notifications()).getNotification(3) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shadowOf(notifications()).getNotification(3).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void cancelByAlarmIdOrNotifyId() {
        helper.setAlarm(1000, "a", "m", "", 7, "");
        helper.setAlarm(1000, "b", "m", "", 7, "");
        helper.setAlarm(1000, "c", "m", "", 9, "");
        // A negative argument is an alarm id: -1 matches none, whereas -4 is the third alarm, the
        // one with notify id 9.
        helper.cancelAlarm(-1);
        assertEquals(3, alarms().getScheduledAlarms().size());
        helper.cancelAlarm(-4);
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertFalse(prefs.getString("alarmDatas", "").contains("-4"));
        // A positive argument is a notify id and cancels every alarm with it, here both alarms
        // with 7, leaving an empty record.
        helper.cancelAlarm(7);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("{}", prefs.getString("alarmDatas", ""));

        helper.setAlarm(1000, "d", "m", "", 1, "");
        helper.setAlarm(1000, "e", "m", "", 2, "");
        helper.clearAlarm();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmIdsWrapAround() {
        // At -9999 the counter hands out that id, and the next id wraps back to -2.
        prefs.edit().putInt("nextAlarmId", -9999).commit();
        assertEquals(-9999, helper.setAlarm(1000, "a", "m", "", 1, ""));
        assertEquals(-2, helper.setAlarm(1000, "a", "m", "", 1, ""));
    }

    @Test
    public void gcmNeedsPlayServices() {
        // Without Play Services initGCM fails, shows a dialog once the looper runs, and leaves no
        // token.
        assertFalse(helper.initGCM());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(helper.getGCMToken());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void gcmRegistersAndSubscribesWithPlayServices() throws Exception {
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // A missing sender id and one without the ID: prefix both fail; with ID:42 the token
        // starts with the number after the prefix.
        meta.remove("com.dormedor.devicehelper.senderid");
        assertFalse(helper.initGCM());
        meta.putString("com.dormedor.devicehelper.senderid", "42");
        assertFalse(helper.initGCM());
        meta.putString("com.dormedor.devicehelper.senderid", "ID:42");
        assertTrue(helper.initGCM());
        String token = helper.getGCMToken();
        assertTrue(token.startsWith("42:"));
        // A second init keeps the same token, and the token is subscribed to /topics/global in the
        // gcm_pubsub preferences.
        assertTrue(helper.initGCM());
        assertEquals(token, helper.getGCMToken());
        assertTrue(activity.getSharedPreferences("gcm_pubsub", 0).getStringSet(token, null).contains("/topics/global"));
    }

    private Bundle message(String text) {
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", text);
        data.putString("notifyId", "5");
        return data;
    }

    @Test
    public void pushMessageIsGatedByTheGcmFlag() {
        GcmListener listener = Robolectric.buildService(GcmListener.class).create().get();
        // A message with null text posts nothing, even with the flags that init set.
        listener.onMessageReceived("/topics/global", message(null));
        assertNull(shadowOf(notifications()).getNotification(5));

        prefs.edit().putBoolean("fg_show_gcm", false).commit();
        listener.onMessageReceived("/topics/global", message("Hello"));
        assertNull(shadowOf(notifications()).getNotification(5));

        // Only fg_show_gcm decides here; fg_show_alarm being false does not stop the push.
        prefs.edit().putBoolean("fg_show_gcm", true).putBoolean("fg_show_alarm", false).commit();
        listener.onMessageReceived("/topics/global", message("Hello"));
        assertEquals("Hello", shadowOf(notifications()).getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void execParamIsReadOnce() {
        assertEquals("a=1", helper.getExecParam());
        // The parameter is consumed by the first read, and later reads return null.
        assertNull(helper.getExecParam());
    }

    @Test
    public void deviceInfoAndClipboard() throws Exception {
        AtomicReference<String> info = new AtomicReference<>();
        // getDeviceInfo is called on a separate thread, and join makes its result visible before
        // the checks.
        Thread unityThread = new Thread(() -> info.set(helper.getDeviceInfo()));
        unityThread.start();
        unityThread.join();
        for (String key : new String[]{"\"Model\"", "\"AndroidVersion\"", "\"Language\"", "\"Country\""}) {
            assertTrue(info.get(), info.get().contains(key));
        }
        // In this environment the JSON has no advertising id.
        assertFalse(info.get().contains("AdvertisingId"));

        helper.setClipboardData("code", "");
        // An empty toast text copies without showing a toast.
        assertEquals(0, ShadowToast.shownToastCount());
        helper.setClipboardData("code", "Copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}
