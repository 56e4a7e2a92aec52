/*
 * Describes one settings row: its label resource, trailing icon flags and optional tap action.
 */
package com.talsano.shortcut.app.setting

data class Settings(
    val resID: Int,
    val moreArrow: Boolean = false,
    val tiktok: Boolean = false,
    val action: (() -> Unit)? = null,
)
