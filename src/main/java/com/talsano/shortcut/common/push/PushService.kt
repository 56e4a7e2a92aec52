package com.talsano.shortcut.common.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.singular.sdk.internal.e_2
import com.singular.sdk.internal.w_2
import t5.a_2

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // store the new FCM token for the Singular SDK
        try {
            // Nothing is stored unless a_2.d() is true.
            if (a_2.d()) {
                val instance: w_2 = a_2.b
                val editor = instance.b().edit()
                editor.putString("fcm_device_token_key", token)
                // commit() writes synchronously, before the in-memory copy below changes.
                editor.commit()
                val deviceInfo: e_2? = instance.f
                if (deviceInfo != null) {
                    deviceInfo.H = token
                }
            }
        } catch (e: RuntimeException) {
            a_2.e(e)
            a_2.a.d("Exception", e)
        }
    }
}
