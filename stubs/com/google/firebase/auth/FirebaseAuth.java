// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here.
// signInWithCredential signs in a local account read from the provider's token: a JWT-shaped token
// (header.payload.signature, as the Google and Facebook sign-in stand-ins issue) gives its "sub",
// "name" and "email"; the uid is a fixed-format 28-character id derived from the provider and "sub",
// so the same account always gets the same uid. Any other non-empty token signs in an account
// derived from the token itself. The signed-in user is kept in memory.
//
// Test hooks: FirebaseAuth.TestHooks.failNextSignIn() / failNextDelete() make the next call's task
// fail; reset() forgets the hooks and signs out.
package com.google.firebase.auth;

import android.util.Base64;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static final class TestHooks {
        private static boolean failSignIn;
        private static boolean failDelete;

        private TestHooks() {
        }

        public static synchronized void failNextSignIn() {
            failSignIn = true;
        }

        public static synchronized void failNextDelete() {
            failDelete = true;
        }

        public static synchronized void reset() {
            failSignIn = false;
            failDelete = false;
            getInstance().signOut();
        }

        static synchronized boolean takeSignInFailure() {
            boolean f = failSignIn;
            failSignIn = false;
            return f;
        }

        static synchronized boolean takeDeleteFailure() {
            boolean f = failDelete;
            failDelete = false;
            return f;
        }
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        String token = credential.token();
        if (TestHooks.takeSignInFailure()) {
            return Tasks.forException(new FirebaseException("The sign-in was refused (test hook)."));
        }
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed."));
        }
        JSONObject claims = claims(token);
        String sub = claims != null ? claims.optString("sub", token) : token;
        String name = claims != null ? claims.optString("name", null) : null;
        String email = claims != null ? claims.optString("email", null) : null;
        FirebaseUser user = new FirebaseUser(uid(credential.getProvider() + ":" + sub), credential.getProvider(), name, email);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override public FirebaseUser getUser() { return user; }
            @Override public AuthCredential getCredential() { return credential; }
        });
    }

    public void signOut() {
        currentUser = null;
    }

    Task<Void> deleteUser(FirebaseUser user) {
        if (TestHooks.takeDeleteFailure()) {
            return Tasks.forException(new FirebaseException("The account could not be deleted (test hook)."));
        }
        if (currentUser == user) currentUser = null;
        return Tasks.forResult(null);
    }

    private static JSONObject claims(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String uid(String key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            String s = Base64.encodeToString(d, Base64.NO_WRAP).replaceAll("[^A-Za-z0-9]", "");
            return s.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
