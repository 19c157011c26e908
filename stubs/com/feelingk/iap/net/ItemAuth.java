// Stand-in for the T-Store library's owned-item record (billing, not served).
package com.feelingk.iap.net;

public class ItemAuth {
    public String pId;
    public String pName;
}
