/*
 * Receives each new FCM token and passes it to the Singular SDK: it writes the token into
 * Singular's shared preferences and, when device info exists, into that as well. Runtime
 * exceptions are reported and logged through SingularTracker instead of propagating.
 */
package com.talsano.shortcut.common.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.singular.sdk.internal.DeviceInfo
import com.singular.sdk.internal.SingularInstance
import attribution.SingularTracker

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // store the new FCM token for the Singular SDK
        try {
            // Nothing is stored unless SingularTracker.isInitialized() is true.
            if (SingularTracker.isInitialized()) {
                val instance: SingularInstance = SingularTracker.instance
                val editor = instance.sharedPreferences.edit()
                editor.putString("fcm_device_token_key", token)
                // commit writes the preference synchronously before the device info is updated.
                editor.commit()
                val deviceInfo: DeviceInfo? = instance.deviceInfo
                if (deviceInfo != null) {
                    // When deviceInfo is null, the token is kept only in the preferences.
                    deviceInfo.fcmRegId = token
                }
            }
        } catch (e: RuntimeException) {
            SingularTracker.reportException(e)
            SingularTracker.logger.error("Exception", e)
        }
    }
}
