// Stand-in for the InMobi ads SDK, which no reachable registry serves: shows no ad.
// load() reports a failed load to the listener on the main thread; the ad is never ready.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("No ad: the ads SDK is a stand-in"));
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {}
}
