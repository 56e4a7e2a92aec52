/*
 * Loads ad slots on a background coroutine. It prefers a Gson-serialized list cached in the app's
 * "saved_objects" directory. When that file is missing, unreadable or empty, it parses the bundled
 * "default_adm" asset instead. The listener is called at most once, from the coroutine.
 */
package com.talsano.shortcut.common.ad

import android.content.Context.MODE_PRIVATE
import com.google.gson.stream.JsonReader
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.synovik.mediation.model.Slot
import jsonparser.JsonListParser
import kotlinx.coroutines.launch
import slots.SlotListener
import slots.SlotsProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class InitConfigSlotsProvider : SlotsProvider {

    override fun fetchSlotsConfig(listener: SlotListener) {
        AppDispatchers.scope.launch {
            val slots: List<Slot>? = try {
                val cachedFile = File(
                    ShortCutApplication.holder.application.getDir("saved_objects", MODE_PRIVATE),
                    "sp_ad_config"
                )
                if (cachedFile.exists() && cachedFile.isFile) {
                    // `use` closes the reader, which also closes the underlying file stream.
                    JsonReader(InputStreamReader(FileInputStream(cachedFile))).use { reader ->
                        PrefsUtils.gson.fromJson<List<Slot>>(reader, SlotListToken().type)
                    }
                } else mutableListOf()
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
            if (!slots.isNullOrEmpty()) listener.onSlotsLoaded(slots)
            else {
                // No usable cached config: fall back to the bundled default slots
                var stream: InputStream? = null
                try {
                    stream = ShortCutApplication.holder.application.assets.open("default_adm")
                    // If opening or parsing the asset fails, the exception is ignored and the
                    // listener is never called.
                    listener.onSlotsLoaded(JsonListParser.forType(Slot::class.java).parseList(stream))
                } catch (e: Exception) {
                } finally {
                    // Errors while closing are ignored, since the slots have already been
                    // delivered or dropped.
                    try {stream?.close()} catch (e: IOException) {}
                }
            }
        }
    }
}
