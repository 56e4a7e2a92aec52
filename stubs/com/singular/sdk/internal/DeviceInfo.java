// Stand-in for the Singular attribution SDK's DeviceInfo: the device details a session reports.
package com.singular.sdk.internal;

public class DeviceInfo {
    public String fcmRegId;

    public DeviceInfo(String fcmRegId) {
        this.fcmRegId = fcmRegId;
    }
}
