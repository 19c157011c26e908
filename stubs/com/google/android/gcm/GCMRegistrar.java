// Stand-in for the GCM client library (push, not served): register gets a token for the sender from the
// InstanceID stand-in and keeps it in the app's preferences as the registration id.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public final class GCMRegistrar {
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void register(Context context, String... senderIds) {
        try {
            String id = InstanceID.getInstance(context).getToken(String.join(",", senderIds), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            prefs(context).edit().putString(REGISTRATION_ID, id).commit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registration id, or "" before registration. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }
}
