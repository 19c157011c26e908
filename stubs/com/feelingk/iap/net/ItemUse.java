// Stand-in for the T-Store library's item-use answer (billing, not served).
package com.feelingk.iap.net;

public class ItemUse {
    public String pId;
    public String pName;
    public int pCount;
}
