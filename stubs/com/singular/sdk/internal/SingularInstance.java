// Stand-in for the Singular attribution SDK's SingularInstance: one session with its preferences
// and device info; events are written to the log instead of being sent.
package com.singular.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.singular.sdk.SingularConfig;

public class SingularInstance {
    private static final String PREFS = "singular-pref-session";
    private final SharedPreferences sharedPreferences;
    private final DeviceInfo deviceInfo;
    private final SingularLog log = new SingularLog("Singular");

    public SingularInstance(Context context, SingularConfig config) {
        sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceInfo = new DeviceInfo(sharedPreferences.getString("fcm_device_token_key", null));
        log.info("session started, facebookAppId=" + (config == null ? null : config.facebookAppId));
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void logEvent(String name, String args) {
        log.info("event " + name + (args == null ? "" : " " + args));
    }
}
