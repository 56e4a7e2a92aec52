/*
 * Holds a promoted product's name, url, package name and referrer, each empty by default.
 */
package com.talsano.shortcut.app.themes.product

data class ProductItem(
    val name: String = "",
    val url: String = "",
    val packageName: String = "",
    val referrer: String = "",
)
