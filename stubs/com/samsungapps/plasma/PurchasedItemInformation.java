// Stand-in for the Samsung Apps billing purchased-item record (billing, not served).
package com.samsungapps.plasma;

public class PurchasedItemInformation {
    private final String itemName;

    PurchasedItemInformation(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }
}
