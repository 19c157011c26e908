// Stand-in for a CPA ad tracker (ads, not served): the first-launch report for the app id is a log line.
package kr.co.cashslide;

import android.content.Context;
import android.util.Log;

public class Cashslide {
    private final String appId;

    public Cashslide(Context context, String appId) {
        this.appId = appId;
    }

    public void appFirstLaunched() {
        Log.i("Cashslide", "first launch reported for app " + appId);
    }
}
