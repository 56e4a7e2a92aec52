// Stand-in for Facebook Login's LoginResult (facebook-login is not served here; AccessToken and
// AuthenticationToken are the real ones from facebook-core 16.3.0).
package com.facebook.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import java.util.Set;

/**
 * This stub defines no equals or hashCode, unlike Facebook Login's LoginResult, which is a Kotlin
 * data class, so two results with equal fields compare unequal here.
 */
public final class LoginResult {
    private final AccessToken accessToken;
    private final AuthenticationToken authenticationToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(@NonNull AccessToken accessToken, @Nullable AuthenticationToken authenticationToken,
                       @NonNull Set<String> recentlyGrantedPermissions, @NonNull Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.authenticationToken = authenticationToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    @NonNull
    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Nullable
    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }

    @NonNull
    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }

    @NonNull
    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
