// Stand-in for Facebook Login's login activity (facebook-common is not served here): signs in a local
// test account at once and finishes with it (see com.facebook.login.LoginManager for the account and
// the test hooks). Needs a manifest entry.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import com.facebook.login.LoginManager;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error_message";

    private static final AtomicLong COUNTER = new AtomicLong();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        // Unlike the real activity, which runs the Facebook login screens, this stub shows nothing
        // and finishes at once, with the outcome set by LoginManager.TestHooks.
        String outcome = LoginManager.TestHooks.takeOutcome();
        if ("cancel".equals(outcome)) {
            setResult(RESULT_CANCELED);
        } else if ("fail".equals(outcome)) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "Login failed (test hook)."));
        } else {
            long n = COUNTER.incrementAndGet();
            String userId = String.format(Locale.ROOT, "10%013d", n);
            Intent result = new Intent()
                    .putExtra(EXTRA_APP_ID, request.getStringExtra(EXTRA_APP_ID))
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_TOKEN, token(userId, n))
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, request.getStringArrayListExtra(EXTRA_PERMISSIONS));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private static String token(String userId, long n) {
        try {
            String claims = new JSONObject().put("sub", userId).put("name", "Test User " + n).put("n", n).toString();
            // The token is built locally and unsigned, with an empty signature part, rather than
            // issued by Facebook.
            return b64("{\"alg\":\"none\"}") + "." + b64(claims) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
