/*
 * Receives GCM downstream messages, logs the sender and the "message" value, and hands the sender
 * and full data bundle to NotiSender.sendNotification, the same entry point AlarmReceiver uses for
 * fired local alarms.
 */
package com.dormedor.devicehelper;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GcmListener extends GcmListenerService {
    private static final String TAG = "NotiListener";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.i(TAG, "From: " + from);
        Log.i(TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        NotiSender.sendNotification(this, from, data);
    }
}
