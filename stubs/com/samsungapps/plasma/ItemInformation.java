// Stand-in for the Samsung Apps billing item record (billing, not served).
package com.samsungapps.plasma;

public class ItemInformation {
}
