// Stand-in for the T-Store in-app billing library (billing, not served): the listener through which
// IAPActivity answers.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public final class IAPLib {
    private IAPLib() {
    }

    public interface OnClientListener {
        Boolean onItemQueryComplete();
        void onItemPurchaseComplete();
        void onWholeQuery(ItemAuth[] pAuth);
        void onItemUseQuery(ItemUse pItemUse);
        void onItemAuthInfo(ItemAuthInfo pAuthInfo);
        void onDlgError();
        void onDlgPurchaseCancel();
        void onError(int errorCode, int subCode);
        void onJuminNumberDlgCancel();
        void onDlgAutoPurchaseInfoCancel();
        void onJoinDialogCancel();
        void onPurchaseDismiss();
    }
}
