// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK's settings: verbose logging, test devices, creative debugger. */
public class AppLovinSdkSettings {
    private volatile boolean verboseLogging;
    private volatile boolean creativeDebuggerEnabled;
    private volatile List<String> testDeviceAdvertisingIds = Collections.emptyList();

    AppLovinSdkSettings() {}

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setTestDeviceAdvertisingIds(List<String> advertisingIds) {
        testDeviceAdvertisingIds = advertisingIds == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(advertisingIds));
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }
}
