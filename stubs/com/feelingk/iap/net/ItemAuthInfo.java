// Stand-in for the T-Store library's item-authorization answer (billing, not served).
package com.feelingk.iap.net;

public class ItemAuthInfo {
    public int pCount;
    public byte[] pExpireDate;
    public byte[] pToken;
}
