/*
 * Parses a JSON array of photo frames with the shared Gson instance.
 */
package com.talsano.widget.activity

import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.model.PhotoFrame

internal fun parsePhotoFrames(json: String): List<PhotoFrame>? {
    return try {
        val type = PhotoFrameListTypeToken().type
        PrefsUtils.gson.fromJson<List<PhotoFrame>>(json, type)
    } catch (e: Exception) {
        null
    }
}
