// Stand-in for Play Services' ApiException (play-services-base), which no reachable registry serves.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
