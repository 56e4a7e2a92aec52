// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config is not served here):
// holds the fetch timeout and the minimum fetch interval.
package com.google.firebase.remoteconfig;

/**
 * Unlike Firebase's class, this one has no toBuilder(), so existing settings can't be copied and
 * changed.
 */
public class FirebaseRemoteConfigSettings {
    private final long fetchTimeoutInSeconds;
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder b) {
        fetchTimeoutInSeconds = b.fetchTimeoutInSeconds;
        minimumFetchIntervalInSeconds = b.minimumFetchIntervalInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return fetchTimeoutInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long fetchTimeoutInSeconds = 60L;
        private long minimumFetchIntervalInSeconds = 12L * 60 * 60;

        public Builder setFetchTimeoutInSeconds(long duration) {
            if (duration < 0) throw new IllegalArgumentException("Fetch connection timeout has to be a non-negative number.");
            fetchTimeoutInSeconds = duration;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            if (duration < 0) throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number.");
            minimumFetchIntervalInSeconds = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
