// Stand-in for Play Services' Scope (play-services-base), which no reachable registry serves.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {}
}
