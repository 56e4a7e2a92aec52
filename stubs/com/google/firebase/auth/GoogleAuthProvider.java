// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here; see FirebaseAuth.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthProvider {
    @NonNull public static final String PROVIDER_ID = "google.com";
    @NonNull public static final String GOOGLE_SIGN_IN_METHOD = "google.com";

    private GoogleAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        // Firebase keeps both tokens; here the access token is dropped whenever an ID token is
        // given.
        String token = idToken != null ? idToken : accessToken;
        return new AuthCredential() {
            @NonNull @Override public String getProvider() { return PROVIDER_ID; }
            @NonNull @Override public String getSignInMethod() { return GOOGLE_SIGN_IN_METHOD; }
            @Override String token() { return token; }
        };
    }
}
