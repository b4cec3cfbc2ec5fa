// Stand-in for the InMobi ads SDK, which no reachable registry serves: shows no ad.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

public abstract class InterstitialAdEventListener {
    public void onAdLoadSucceeded(InMobiInterstitial ad) {}

    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {}

    public void onAdDismissed(InMobiInterstitial ad) {}

    public void onAdDisplayFailed(InMobiInterstitial ad) {}
}
