// Stand-in for Play Services' Scopes (play-services-base), which no reachable registry serves.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";

    private Scopes() {}
}
