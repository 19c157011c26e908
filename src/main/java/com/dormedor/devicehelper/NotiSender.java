/*
 * Turns a push message or local alarm bundle into an Android status-bar notification.
 * sendNotification drops the message when the matching preference flag is off and the app is in
 * the foreground, reads the bundle fields, then either hands an image URL to ImageDownloader or
 * calls notifyNotification directly. notifyNotification resolves icons, a fallback title and a
 * launch intent carrying execParam, then posts through notifyNotification_Oreo on API 26 and above
 * or through NotificationCompat below it. isAppOnForeground is consulted twice: once to suppress
 * the message and again to raise channel importance or priority when the app is in the background.
 */
package com.dormedor.devicehelper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class NotiSender {
    static String TAG = "NotiSender";

    /**
     * Shows a push message or a local alarm as a system notification. "devicealarm" messages are
     * gated by fg_show_alarm and all others by fg_show_gcm. When the flag is false, which is
     * also the default when it is unset, nothing is shown while the app is in the foreground.
     */
    protected static void sendNotification(Context ctx, String from, Bundle extras)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The literal comes first in equals, so a null from takes the push branch and is gated by
        // fg_show_gcm.
        if ("devicealarm".equals(from))
        {
            if(!pref.getBoolean("fg_show_alarm", false)){
                if(isAppOnForeground(ctx))
                {
                    return;
                }
            }
        }
        else
        {
            if(!pref.getBoolean("fg_show_gcm", false)){
                if(isAppOnForeground(ctx))
                {
                    return;
                }
            }
        }

        String title = extras.getString("title");
        String message = extras.getString("message");
        String imgUrl = extras.getString("imgUrl");
        String execParam = extras.getString("execParam");
        // Read with get rather than getInt so the id may arrive as a string or a number: the
        // string "7" and the Integer 7 both become 7 after toString and parseInt, while a
        // non-numeric value makes parseInt throw out of this method. A missing id stays 0, and
        // since notify replaces a notification with the same id, each message without an id
        // replaces the previous one.
        Object notifyIdValue = extras.get("notifyId");
        int notifyId = 0;
        if (notifyIdValue != null)
        {
            notifyId = Integer.parseInt(notifyIdValue.toString());
        }

        // Checked before the image branch, so a bundle with only a title or an image shows nothing
        // and starts no download.
        if(message==null || message.isEmpty())
        {
            return;
        }

        if(imgUrl != null && !imgUrl.isEmpty())
        {
            try
            {
                ImageDownloader downloader = new ImageDownloader(ctx, title, message, notifyId, execParam, null);
                // A malformed imgUrl is caught here and the method returns without showing any
                // notification.
                downloader.execute(new URL(imgUrl));
            }
            catch (MalformedURLException e) {}
        }
        else
        {
            // With no picture, notifyNotification uses the big-text style.
            notifyNotification(ctx, title, message, null, notifyId, execParam, null);
        }
    }

    /**
     * Above KitKat it scans running processes for one named exactly like the package with
     * IMPORTANCE_FOREGROUND, so a process with a suffixed name never counts, and a null list means
     * background; at KitKat and below it compares the package of the top activity in the most
     * recent task.
     */
    private static boolean isAppOnForeground(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        else
        {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(packageName)) return true;
        }

        return false;
    }

    /**
     * Posts with the API 26 builder and returns true; below API 26 it returns false at once so
     * notifyNotification falls back to NotificationCompat.
     */
    @TargetApi(26)
    protected static boolean notifyNotification_Oreo(Context context, int icon, Bitmap bigicon,
                                                     PendingIntent contentIntent, String title, String message, Bitmap pictureBitmap, int notifyId) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }

        String CHANNEL_ID = "default";
        Notification.Builder notiBuilder = new Notification.Builder(context, CHANNEL_ID);
        notiBuilder.setContentTitle(title).setContentText(message);

        if (pictureBitmap != null) {
            notiBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(pictureBitmap).setSummaryText(message));
        } else {
            notiBuilder.setStyle(new Notification.BigTextStyle().bigText(message).setBigContentTitle(title));
        }
        notiBuilder
                .setLargeIcon(bigicon)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel useChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
        // Created only when absent; an existing channel keeps the importance it already has.
        if (useChannel == null) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // In the background the notification moves to a second channel with IMPORTANCE_HIGH, so it
        // can appear as a heads-up; in the foreground it stays on the default-importance channel.
        // Both channels show the same user-visible name.
        if (isAppOnForeground(context) == false) {
            String CHANNEL_ID2 = "notify";
            NotificationChannel useChannel2 = notificationManager.getNotificationChannel(CHANNEL_ID2);
            if (useChannel2 == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID2, "Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notiBuilder.setChannelId(CHANNEL_ID2);
        }
        notificationManager.notify(notifyId, notiBuilder.build());
        return true;
    }

    /**
     * Repeats the empty-message check so direct callers get the same rule as sendNotification.
     */
    protected static void notifyNotification(Context context, String title, String message, Bitmap pictureBitmap, int notifyId, String execParam, String options)
    {
        if(message==null || message.isEmpty())
        {
            return;
        }

        String packageName = context.getPackageName();

        Intent startActivityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if(execParam!=null && !execParam.isEmpty())
        {
            // execParam becomes a query-only URI on the launch intent, e.g. execParam "page=3"
            // gives data "?page=3", which the launched activity can read from its intent data.
            startActivityIntent.setData(Uri.parse("?" + execParam));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT: notifications whose intents carry the same data
        // share one PendingIntent, updated in place, while a different execParam gives a different
        // data URI and so a separate PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = context.getApplicationContext().getResources();

        // getIdentifier returns 0 when the drawable is not in the package; either id then falls
        // back to the application icon below.
        int smallIconId = res.getIdentifier("noti_icon_small", "drawable", packageName);
        int bigIconId = res.getIdentifier("noti_icon_large", "drawable", packageName);

        int appIconId = 0;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // If the lookup throws, appIconId stays 0, so a missing custom icon also stays 0.
            appIconId = applicationInfo.icon;
        }catch (Exception ex) { }

        if (smallIconId == 0) smallIconId = appIconId;
        if (bigIconId == 0) bigIconId = appIconId;

        // decodeResource returns null for a resource it cannot decode as a bitmap, and the
        // builders then get no large icon.
        Bitmap bigicon = BitmapFactory.decodeResource(res, bigIconId);

        String strTitle = "";
        // A null or empty title falls back to the app label; if that lookup fails the title is the
        // empty string.
        if(title != null && !title.isEmpty()) {
            strTitle = title;
        } else {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                strTitle = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            } catch (Exception ex) {}
        }

        // OreoCheck
        if (notifyNotification_Oreo(context, smallIconId, bigicon, contentIntent, strTitle, message, pictureBitmap, notifyId)) {
            return;
        }

        // Reached only below API 26, where importance is set per notification rather than per
        // channel.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
        notiBuilder.setDefaults(Notification.DEFAULT_ALL);
        // PRIORITY_MAX in the background plays the role the IMPORTANCE_HIGH channel plays on API
        // 26 and above.
        if (isAppOnForeground(context) == false) {
            notiBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        notiBuilder.setSmallIcon(smallIconId);    // 제목옆 아이콘
        notiBuilder.setLargeIcon(bigicon);  // 메시지의 아이콘
        notiBuilder.setContentTitle(strTitle);
        notiBuilder.setContentText(message);

        if(pictureBitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(pictureBitmap);
            bigPictureStyle.setSummaryText(message);
            notiBuilder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(strTitle);
            notiBuilder.setStyle(bigTextStyle);
        }

        notiBuilder.setContentIntent(contentIntent);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setTicker(message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notiBuilder.build());

    }
}
