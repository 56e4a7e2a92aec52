// Stand-in for EasyFloat's ShowPattern (com.github.princekin-f:EasyFloat is not served here).
package com.lzf.easyfloat.enums

/** Where a float window shows: the current activity only, while the app is in front, behind, or always. */
enum class ShowPattern {
    CURRENT_ACTIVITY, FOREGROUND, BACKGROUND, ALL_TIME
}
