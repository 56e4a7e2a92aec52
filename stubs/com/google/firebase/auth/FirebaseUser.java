// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here; see FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String providerId, String displayName, String email) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    public String getProviderId() {
        return "firebase";
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public Uri getPhotoUrl() {
        // Always null here; Firebase gives the photo URL that the provider reported for the
        // account.
        return null;
    }

    public boolean isAnonymous() {
        // Always false, whereas Firebase reports true for anonymous accounts.
        return false;
    }

    /** Deletes the account; on success the user is signed out. */
    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().deleteUser(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ", " + providerId + ")";
    }
}
