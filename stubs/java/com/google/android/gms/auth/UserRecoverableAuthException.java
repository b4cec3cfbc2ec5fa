// Stand-in for Play Services auth (play-services-auth), which no reachable registry serves; used by the
// real GoogleAccountCredential (google-api-client-android).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
