// Stand-in for the AdMob SDK (play-services-ads), which no reachable registry serves: shows no ad.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int widthDp, int heightDp) {}
}
