// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth is not served here): its sign-in
// intent opens the stand-in SignInHubActivity; see GoogleSignIn for the test account and the hook.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    @NonNull
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setClass(context, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_CLIENT_ID, options.getServerClientId())
                .putExtra(SignInHubActivity.EXTRA_ID_TOKEN, options.isIdTokenRequested());
    }

    @NonNull
    public Task<Void> signOut() {
        GoogleSignIn.signedOut();
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> revokeAccess() {
        GoogleSignIn.signedOut();
        return Tasks.forResult(null);
    }
}
