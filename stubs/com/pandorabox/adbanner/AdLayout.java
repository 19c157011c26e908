// Stand-in for an ad banner layout (ads, not served): startAd shows a plain placeholder banner, one solid
// bar with the name of the network registered, instead of a network's ad.
package com.pandorabox.adbanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLayout extends LinearLayout {
    public enum Adlist { ADPOST, ADAM, ADMOB, CAULY }

    public Activity currentActivity;
    private Adlist network;
    private TextView banner;

    public AdLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void regAdID(Adlist kind, String id) {
        network = kind;
    }

    public void startAd() {
        if (network == null) return;
        if (banner == null) {
            banner = new TextView(getContext());
            banner.setBackgroundColor(Color.rgb(250, 200, 40));
            banner.setTextColor(Color.BLACK);
            banner.setGravity(Gravity.CENTER);
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
        }
        banner.setText(network.name());
    }
}
