package com.talsano.shortcut.common.utils

import java.util.UUID

/**
 * A random id made on first use and kept in PrefsUtils, so it stays the same for this
 * installation and is new after a reinstall.
 */
object DeviceIdentity {
    private const val KEY_DEVICE_ID = "device_id"

    val deviceId: String
        get() {
            var id = PrefsUtils.getString(KEY_DEVICE_ID)
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString()
                PrefsUtils.putString(KEY_DEVICE_ID, id)
            }
            return id
        }
}
