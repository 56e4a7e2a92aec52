package com.talsano.shortcut.common.push

import androidx.test.ext.junit.runners.AndroidJUnit4
import attribution.SingularTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** J28: a new push token is handed to the attribution SDK (saved and set on its device info). */
@RunWith(AndroidJUnit4::class)
class PushJobTest {
    @Test
    fun newTokenReachesAttribution() {
        assertTrue(SingularTracker.isInitialized())
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("token-42")
        val singular = SingularTracker.instance
        assertEquals("token-42", singular.sharedPreferences.getString("fcm_device_token_key", null))
        assertEquals("token-42", singular.deviceInfo!!.fcmRegId)
    }
}
