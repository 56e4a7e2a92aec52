// Stand-in for EasyFloat's SidePattern (com.github.princekin-f:EasyFloat is not served here).
package com.lzf.easyfloat.enums

/** Which screen side a float window keeps to (fixed, chosen automatically, or only after a drag ends). */
enum class SidePattern {
    DEFAULT,
    LEFT, RIGHT, TOP, BOTTOM,
    AUTO_HORIZONTAL, AUTO_VERTICAL, AUTO_SIDE,
    RESULT_LEFT, RESULT_RIGHT, RESULT_TOP, RESULT_BOTTOM,
    RESULT_HORIZONTAL, RESULT_VERTICAL, RESULT_SIDE
}
