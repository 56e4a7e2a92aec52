// Stand-in for EasyFloat's FloatCallbacks (com.github.princekin-f:EasyFloat is not served here): the
// Kotlin-DSL form of OnFloatCallbacks, where only the wanted callbacks are set.
package com.lzf.easyfloat.interfaces

import android.view.MotionEvent
import android.view.View

class FloatCallbacks {
    lateinit var builder: Builder

    fun registerListener(builder: Builder.() -> Unit) {
        this.builder = Builder().also(builder)
    }

    /** The builder, or null before registerListener (for the stand-in's own callers). */
    internal fun builderOrNull(): Builder? = if (::builder.isInitialized) builder else null

    inner class Builder {
        var createdResult: ((Boolean, String?, View?) -> Unit)? = null
        var show: ((View) -> Unit)? = null
        var hide: ((View) -> Unit)? = null
        var dismiss: (() -> Unit)? = null
        var touchEvent: ((View, MotionEvent) -> Unit)? = null
        var drag: ((View, MotionEvent) -> Unit)? = null
        var dragEnd: ((View) -> Unit)? = null

        fun createResult(action: (Boolean, String?, View?) -> Unit) { createdResult = action }
        fun show(action: (View) -> Unit) { show = action }
        fun hide(action: (View) -> Unit) { hide = action }
        fun dismiss(action: () -> Unit) { dismiss = action }
        fun touchEvent(action: (View, MotionEvent) -> Unit) { touchEvent = action }
        fun drag(action: (View, MotionEvent) -> Unit) { drag = action }
        fun dragEnd(action: (View) -> Unit) { dragEnd = action }
    }
}
