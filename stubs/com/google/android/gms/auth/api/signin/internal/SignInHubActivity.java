// Stand-in for Google Sign-In's sign-in activity (play-services-auth is not served here): signs in a
// local test account at once and finishes with it (see GoogleSignIn for the account and the test
// hook). Needs a manifest entry.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_STATUS = "googleSignInStatus";
    public static final String EXTRA_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID_TOKEN = "idTokenRequested";
    private static final int SIGN_IN_CANCELLED = 12501;

    private static final AtomicLong COUNTER = new AtomicLong();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = signInResult(getIntent());
        int status = result.getIntExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR);
        setResult(status == SIGN_IN_CANCELLED ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }

    private static Intent signInResult(Intent request) {
        Intent result = new Intent();
        Integer failure = GoogleSignIn.TestHooks.takeFailure();
        if (failure != null) {
            return result.putExtra(EXTRA_STATUS, failure.intValue());
        }
        long n = COUNTER.incrementAndGet();
        String id = "1" + String.format(Locale.ROOT, "%020d", n);
        String email = "test.user" + n + "@example.com";
        String name = "Test User " + n;
        long expires = System.currentTimeMillis() / 1000 + 3600;
        try {
            JSONObject account = new JSONObject()
                    .put("id", id)
                    .put("email", email)
                    .put("displayName", name)
                    .put("givenName", "Test")
                    .put("familyName", "User " + n)
                    .put("expirationTime", expires)
                    .put("obfuscatedIdentifier", id);
            if (request.getBooleanExtra(EXTRA_ID_TOKEN, false)) {
                JSONObject claims = new JSONObject()
                        .put("iss", "https://accounts.google.com")
                        .put("aud", request.getStringExtra(EXTRA_CLIENT_ID))
                        .put("sub", id)
                        .put("email", email)
                        .put("name", name)
                        .put("exp", expires);
                // The header segment declares alg none and the third segment is empty, so the
                // token ends in a dot; Google's real ID tokens carry an RS256 signature there, and
                // a server that checks tokens against Google's keys rejects this one.
                account.put("tokenId", base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".");
            }
            return result.putExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS).putExtra(EXTRA_ACCOUNT, account.toString());
        } catch (JSONException e) {
            return result.putExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR);
        }
    }

    private static String base64Url(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
