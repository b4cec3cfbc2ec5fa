// Stand-in for Google sign-in (play-services-auth), which no reachable registry serves.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {}

    // Answered as described in GoogleSignIn.
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
