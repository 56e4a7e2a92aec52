// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here; see FirebaseAuth.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FacebookAuthProvider {
    @NonNull public static final String PROVIDER_ID = "facebook.com";
    @NonNull public static final String FACEBOOK_SIGN_IN_METHOD = "facebook.com";

    private FacebookAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@NonNull String accessToken) {
        // Firebase verifies this token with Facebook at sign-in; the stub's sign-in never does.
        return new AuthCredential() {
            @NonNull @Override public String getProvider() { return PROVIDER_ID; }
            @NonNull @Override public String getSignInMethod() { return FACEBOOK_SIGN_IN_METHOD; }
            @Override String token() { return accessToken; }
        };
    }
}
