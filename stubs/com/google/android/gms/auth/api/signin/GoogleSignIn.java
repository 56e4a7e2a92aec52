// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served here; the
// GoogleSignInOptions and GoogleSignInAccount it uses are the real ones from play-services-base.
// The sign-in intent opens internal.SignInHubActivity (it needs a manifest entry), which signs in a
// local test account with a generated id (from a counter), the e-mail test.user<n>@example.com and,
// when requestIdToken was set, an ID token shaped as a JWT (header.payload. with sub, email, name,
// aud = the client id; unsigned). It finishes with RESULT_OK and the account in the result intent.
//
// Test hook: GoogleSignIn.TestHooks.failNextSignIn(statusCode) makes the next sign-in fail with that
// status (getSignedInAccountFromIntent gives a task failed with ApiException; 12501, "cancelled",
// also ends the activity with RESULT_CANCELED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashSet;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static final class TestHooks {
        private static Integer failStatus;

        private TestHooks() {
        }

        public static synchronized void failNextSignIn(int statusCode) {
            failStatus = statusCode;
        }

        public static synchronized void reset() {
            failStatus = null;
            lastAccount = null;
        }

        /** Used by the stand-in sign-in activity. */
        public static synchronized Integer takeFailure() {
            Integer s = failStatus;
            failStatus = null;
            return s;
        }
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    @Nullable
    public static GoogleSignInAccount getLastSignedInAccount(@NonNull Context context) {
        return lastAccount;
    }

    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        int code = data.getIntExtra(SignInHubActivity.EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR);
        String json = data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT);
        if (code != CommonStatusCodes.SUCCESS || json == null) {
            return Tasks.forException(new ApiException(new Status(code)));
        }
        try {
            JSONObject j = new JSONObject(json);
            GoogleSignInAccount account = GoogleSignInAccount.zaa(
                    j.getString("id"), j.optString("tokenId", null), j.getString("email"),
                    j.getString("displayName"), j.getString("givenName"), j.getString("familyName"),
                    null, j.getLong("expirationTime"), j.getString("obfuscatedIdentifier"), new HashSet<>());
            lastAccount = account;
            return Tasks.forResult(account);
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
    }

    static void signedOut() {
        lastAccount = null;
    }
}
