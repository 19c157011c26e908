// Stand-in for the T-Store in-app billing activity (a billing service is not rebuilt). It answers
// unpaid: the purchase dialog is canceled unless a test's own call to setPaid(true) says the buyer
// pays; then the item counts as owned, once per purchase. It has no catalogue: an item's name is its id.
package com.feelingk.iap;

import android.app.Activity;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IAPActivity extends Activity {
    /** The error code for an item that is not owned. */
    private static final int ERROR_NOT_OWNED = 8;
    private static boolean paid;
    private final Map<String, Integer> owned = new LinkedHashMap<>();
    private IAPLibSetting setting;

    public static void setPaid(boolean buyerPays) {
        paid = buyerPays;
    }

    public void IAPLibInit(IAPLibSetting setting) {
        this.setting = setting;
    }

    public void popPurchaseDlg(String pId, String pName) {
        if (!paid) {
            setting.ClientListener.onDlgPurchaseCancel();
            return;
        }
        owned.put(pId, count(pId) + 1);
        setting.ClientListener.onItemPurchaseComplete();
    }

    public void sendItemAuth(String pId) {
        ItemAuthInfo info = new ItemAuthInfo();
        info.pCount = count(pId);
        info.pExpireDate = new byte[0];
        info.pToken = info.pCount > 0 ? UUID.nameUUIDFromBytes((setting.AppID + pId).getBytes()).toString().getBytes() : null;
        setting.ClientListener.onItemAuthInfo(info);
    }

    public void sendItemWholeAuth() {
        ItemAuth[] items = new ItemAuth[owned.size()];
        int i = 0;
        for (String pId : owned.keySet()) {
            items[i] = new ItemAuth();
            items[i].pId = pId;
            items[i++].pName = pId;
        }
        setting.ClientListener.onWholeQuery(items);
    }

    public void sendItemUse(String pId) {
        if (count(pId) == 0) {
            setting.ClientListener.onError(ERROR_NOT_OWNED, 0);
            return;
        }
        ItemUse use = new ItemUse();
        use.pId = pId;
        use.pName = pId;
        use.pCount = count(pId) - 1;
        if (use.pCount == 0) owned.remove(pId); else owned.put(pId, use.pCount);
        setting.ClientListener.onItemUseQuery(use);
    }

    private int count(String pId) {
        Integer n = owned.get(pId);
        return n == null ? 0 : n;
    }
}
