// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here; see FirebaseAuth.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public abstract class AuthCredential {
    AuthCredential() {
    }

    @NonNull
    public abstract String getProvider();

    @NonNull
    public abstract String getSignInMethod();

    /** The token the provider issued, which the stand-in reads the account from. */
    abstract String token();
}
