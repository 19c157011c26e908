// Stand-in for the Samsung Apps billing purchase ticket (billing, not served).
package com.samsungapps.plasma;

public class PurchaseTicket {
    private final String purchaseId;

    PurchaseTicket(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
