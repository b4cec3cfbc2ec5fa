// Stand-in for the AdMob SDK (play-services-ads), which no reachable registry serves: shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

// An empty view: it can be added to a layout, but no ad is loaded into it.
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {}

    public void loadAd(AdRequest request) {}

    public void resume() {}

    public void destroy() {}
}
