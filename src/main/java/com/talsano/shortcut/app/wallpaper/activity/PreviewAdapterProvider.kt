package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.themes.adapter.ThemesScrollAdapter

/**
 * Provides a [ThemesScrollAdapter] for presenting theme preview data.
 */
internal object PreviewAdapterProvider : () -> ThemesScrollAdapter {
    /**
     * Each call builds a new adapter; no instance is cached or shared.
     */
    override fun invoke(): ThemesScrollAdapter = ThemesScrollAdapter()
}
