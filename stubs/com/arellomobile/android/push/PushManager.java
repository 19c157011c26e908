// Stand-in for a push notification service's client (push, not served): onStartup registers the app with
// GCM for the sender id it was given.
package com.arellomobile.android.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class PushManager {
    private final String senderId;

    public PushManager(Context context, String appId, String senderId) {
        this.senderId = senderId;
    }

    public void onStartup(Context context) {
        GCMRegistrar.register(context, senderId);
    }
}
