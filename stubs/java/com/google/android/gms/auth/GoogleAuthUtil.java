// Stand-in for Play Services auth (play-services-auth), which no reachable registry serves; used by the
// real GoogleAccountCredential (google-api-client-android).
package com.google.android.gms.auth;

import android.content.Context;

// Any plain token: the People API stand-in (AndroidHttp) checks none.
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) {
        return "local";
    }
}
