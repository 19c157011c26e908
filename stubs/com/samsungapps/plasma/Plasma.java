// Stand-in for the Samsung Apps billing client (a billing service is not rebuilt). It answers unpaid:
// a purchase finishes with a failure status and no item, whatever the developer flag, unless a test's
// own call to setPaid(true) says the buyer pays. It has no catalogue: an item is named by its id.
package com.samsungapps.plasma;

import android.app.Activity;

import java.util.UUID;

public class Plasma {
    /** The status of a purchase that did not go through. */
    private static final int STATUS_PURCHASE_FAILED = 100;
    private static boolean paid;
    private final String groupId;
    private PlasmaListener listener;
    private int developerFlag;

    public Plasma(String groupId, Activity activity) {
        this.groupId = groupId;
    }

    public static void setPaid(boolean buyerPays) {
        paid = buyerPays;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    public void setDeveloperFlag(int flag) {
        developerFlag = flag;
    }

    public void requestPurchaseItem(int transactionId, String itemId) {
        if (!paid) {
            listener.onPurchaseItemFinished(transactionId, STATUS_PURCHASE_FAILED, null);
            return;
        }
        listener.onPurchaseItemInitialized(transactionId, 0, new PurchaseTicket(groupId + "-" + UUID.randomUUID()));
        listener.onPurchaseItemFinished(transactionId, 0, new PurchasedItemInformation(itemId));
    }
}
