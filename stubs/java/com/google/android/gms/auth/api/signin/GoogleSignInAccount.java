// Stand-in for Google sign-in (play-services-auth), which no reachable registry serves.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.os.Bundle;

// Built from the sign-in result extras (keys in GoogleSignIn).
public class GoogleSignInAccount {
    // Read by the People API stand-in (AndroidHttp) for gender, birthday and photo.
    public final Bundle extras;

    GoogleSignInAccount(Bundle extras) {
        this.extras = new Bundle(extras);
    }

    public String getDisplayName() {
        return extras.getString("name");
    }

    public String getEmail() {
        return extras.getString("email");
    }

    public String getId() {
        return extras.getString("id");
    }

    public Uri getPhotoUrl() {
        String url = extras.getString("photoUrl");
        return url == null ? null : Uri.parse(url);
    }

    // No ID token is requested (requestIdToken is never called), so there is none.
    public String getIdToken() {
        return null;
    }

    public Account getAccount() {
        return new Account(getEmail(), "com.google");
    }
}
