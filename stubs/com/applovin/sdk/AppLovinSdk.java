// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;
import java.util.Locale;
import standin.ads.AdStandIn;

/**
 * The SDK's single instance: its settings and mediation provider, and its start. initializeSdk
 * finishes on the main looper; the configuration's country code is the device locale's.
 */
public final class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile String mediationProvider;
    private volatile AppLovinSdkConfiguration configuration;

    private AppLovinSdk() {}

    public static AppLovinSdk getInstance(Context context) {
        synchronized (AppLovinSdk.class) {
            if (instance == null) {
                if (context == null) throw new IllegalArgumentException("No context specified");
                instance = new AppLovinSdk();
            }
            return instance;
        }
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        AdStandIn.post(() -> {
            if (sdk.configuration == null) {
                String country = Locale.getDefault().getCountry();
                sdk.configuration = () -> country;
                if (sdk.settings.isVerboseLoggingEnabled()) Log.d(TAG, "initialized, mediation provider " + sdk.mediationProvider);
            }
            if (listener != null) listener.onSdkInitialized(sdk.configuration);
        });
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    /** Writes the SDK's state to the log (there is no debugger screen here). */
    public void showMediationDebugger() {
        Log.i(TAG, "mediation debugger: provider " + mediationProvider
                + ", initialized " + (configuration != null)
                + (configuration != null ? ", country " + configuration.getCountryCode() : "")
                + ", verbose logging " + settings.isVerboseLoggingEnabled()
                + ", creative debugger " + settings.isCreativeDebuggerEnabled()
                + ", test devices " + settings.getTestDeviceAdvertisingIds());
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }
}
