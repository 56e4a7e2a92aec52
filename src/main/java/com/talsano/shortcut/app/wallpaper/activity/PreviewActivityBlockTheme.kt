/*
 * Passes the theme to the view model's block call and suspends until it returns.
 */
package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.themes.model.Theme

internal suspend fun PreviewActivity.blockTheme(theme: Theme) {
    viewModel.block(theme)
}
