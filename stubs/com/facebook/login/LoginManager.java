// Stand-in for Facebook Login's LoginManager (facebook-login is not served here; CallbackManager,
// AccessToken and FacebookSdk are the real ones from facebook-core 16.3.0).
// logInWithReadPermissions starts the stand-in com.facebook.FacebookActivity for result (it needs a
// manifest entry) with the Login request code; the activity signs in a local test account: user id
// and access token generated from a counter (the token is JWT-shaped: header.payload.signature with
// "sub" = the user id and "name"). The result reaches the FacebookCallback registered through the
// CallbackManager: onSuccess with a LoginResult (the token also becomes AccessToken.currentAccessToken),
// onCancel for RESULT_CANCELED, onError when the activity reports an error.
//
// Test hooks: LoginManager.TestHooks.failNextLogin() (onError) / cancelNextLogin() (onCancel).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
    private static LoginManager instance;

    private LoginManager() {
    }

    public static final class TestHooks {
        private static String next;

        private TestHooks() {
        }

        public static synchronized void failNextLogin() {
            next = "fail";
        }

        public static synchronized void cancelNextLogin() {
            next = "cancel";
        }

        public static synchronized void reset() {
            next = null;
        }

        /** Used by the stand-in FacebookActivity: null, "fail" or "cancel". */
        public static synchronized String takeOutcome() {
            String s = next;
            next = null;
            return s;
        }
    }

    @NonNull
    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    private static int loginRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    }

    public void registerCallback(@Nullable CallbackManager callbackManager, @Nullable FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(loginRequestCode(),
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void unregisterCallback(@Nullable CallbackManager callbackManager) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).unregisterCallback(loginRequestCode());
    }

    public void logInWithReadPermissions(@NonNull Activity activity, @Nullable Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions), loginRequestCode());
    }

    public void logInWithReadPermissions(@NonNull Fragment fragment, @Nullable Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.requireContext(), permissions), loginRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent loginIntent(android.content.Context context, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        ArrayList<String> perms = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
        return new Intent(context, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_APP_ID, appId)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, perms);
    }

    boolean onActivityResult(int resultCode, @Nullable Intent data, @Nullable FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            if (callback != null) callback.onCancel();
            return true;
        }
        String error = data.getStringExtra(FacebookActivity.EXTRA_ERROR);
        if (error != null) {
            if (callback != null) callback.onError(new FacebookException(error));
            return true;
        }
        List<String> perms = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        Set<String> granted = new HashSet<>(perms == null ? Collections.emptyList() : perms);
        long now = System.currentTimeMillis();
        AccessToken token = new AccessToken(
                data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                data.getStringExtra(FacebookActivity.EXTRA_APP_ID),
                data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                granted, Collections.emptySet(), Collections.emptySet(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now + 60L * 24 * 3600 * 1000), new Date(now), new Date(now + 90L * 24 * 3600 * 1000));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token, null, granted, new HashSet<>()));
        return true;
    }
}
