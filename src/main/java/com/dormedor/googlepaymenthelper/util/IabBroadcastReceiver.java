/*
 * Passes every broadcast it receives on to one listener and ignores the intent's contents. The
 * listener learns only that something changed and has to query again for the details.
 */
package com.dormedor.googlepaymenthelper.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears that purchases changed outside the app (com.android.vending.billing.PURCHASES_UPDATED). */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener turns the receiver into a no-op instead of throwing.
        if (mListener != null) mListener.receivedBroadcast();
    }
}
