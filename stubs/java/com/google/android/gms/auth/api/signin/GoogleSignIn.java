// Stand-in for Google sign-in (play-services-auth), which no reachable registry serves.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * No sign-in screen exists: whoever answers the sign-in intent (a test, say) puts the picked
 * account into the result intent's extras, as String values under these keys:
 * "name" (display name), "email" (required), "id" (account id), and optionally "gender",
 * "birthday" ("yyyy-mm-dd") and "photoUrl". getSignedInAccountFromIntent builds the account from
 * them; the People API stand-in (AndroidHttp) answers people/me from that account.
 */
public final class GoogleSignIn {
    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null || extras.getString("email") == null)
            return new Task<>(null, new ApiException("Sign-in result carries no account"));
        lastAccount = new GoogleSignInAccount(extras);
        return new Task<>(lastAccount, null);
    }
}
