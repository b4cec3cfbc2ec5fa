// Stand-in for the InMobi ads SDK, which no reachable registry serves: shows no ad.
package com.inmobi.ads;

import android.content.Context;
import android.widget.RelativeLayout;

// An empty view: a layout can hold it, but no ad is ever loaded into it.
public class InMobiBanner extends RelativeLayout {
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void load() {}

    public void resume() {}

    public void pause() {}
}
