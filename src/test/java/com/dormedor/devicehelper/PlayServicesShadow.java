/*
 * Makes Robolectric report Google Play services as present and usable: every availability check on
 * GoogleApiAvailability answers ConnectionResult.SUCCESS, whatever context is passed.
 */
package com.dormedor.devicehelper;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a device on which Play services are installed and up to date. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
