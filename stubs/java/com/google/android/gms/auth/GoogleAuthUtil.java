// Stand-in for Play Services auth (play-services-auth), which no reachable registry serves; used by the
// real GoogleAccountCredential (google-api-client-android).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

// Tokens are made locally from the account name ("local." + name); nothing goes over the network.
// The People API stand-in (AndroidHttp) accepts exactly that token for the signed-in account.
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("No account selected");
        return "local." + accountName;
    }

    // Nothing is cached, so there is nothing to clear.
    public static void clearToken(Context context, String token) {}
}
