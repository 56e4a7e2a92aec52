/*
 * Builds one PreviewBean per theme and marks it cached when its last icon image is cached, and,
 * for a theme with videos, when its first video file is also in cacheDir.
 */
package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.themes.model.PreviewBean
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.common.utils.GlideUtils
import java.io.File
import com.talsano.shortcut.app.wallpaper.utils.fileNameOf

internal suspend fun PreviewActivity.collectPreviews(
    themes: List<Theme>,
    previews: MutableList<PreviewBean>,
) {
    // Any exception ends the loop early, and previews added before it stay in the list.
    try {
        for (theme in themes) {
            val preview = PreviewBean(theme)
            // Themes without a last icon image keep the PreviewBean's default cache value.
            val icon = theme.icons?.lastOrNull()?.img
            if (icon != null) {
                val videoUrls = theme.videoUrl
                // A theme with a video only counts as cached when its video file is cached too
                val isCached = if (videoUrls.isNullOrEmpty()) {
                    GlideUtils.isCache(this@collectPreviews, icon)
                } else {
                    GlideUtils.isCache(this@collectPreviews, icon) &&
                        File(cacheDir, fileNameOf(videoUrls.first())).exists()
                }
                preview.cache = isCached
            }
            previews.add(preview)
        }
    } catch (e: Exception) {
    }
}
