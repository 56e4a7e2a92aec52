/*
 * Builds a plain Dialog from a layout or a ready view. The Builder inflates or takes the view,
 * measures it with no limits to record its natural size, and build passes those values and the
 * chosen theme to a CustomDialog constructor. In onCreate the dialog sets the view as its content,
 * applies the cancel flags, centres the window and sizes it to the recorded width and height. When
 * both are zero or less, the window is sized to the full screen instead. findChildView searches
 * only inside that content view, and dismiss ignores any exception.
 */
package com.talsano.shortcut.common.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.talsano.shortcut.common.utils.SystemUtils

/**
 * Dialog tu viet
 */
class CustomDialog : Dialog {
    /**
     * cancelOnTouchOutside is false and cancelable true unless the caller sets them. The size comes
     * from the view's unconstrained measure unless the caller sets width and height after it.
     */
    class Builder(val context: Context) {
        var cancelOnTouchOutside = false
        var cancelable = true
        internal var view: View? = null
        /**
         * A value of -1 means no theme, so build uses the one-argument constructor and the
         * dialog's default theme.
         */
        var themeResId = -1
        internal var width = 0
        internal var height = 0

        fun inflateLayout(layoutRes: Int): Builder {
            try {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(layoutRes, null)
                // UNSPECIFIED with size 0 lets the view report its natural size. For example, a
                // root that wraps 280×160 of content records width 280 and height 160.
                val measureWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val measureHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                view?.measure(measureWidthSpec, measureHeightSpec)
                // These fallbacks only take effect when view is null. Any exception from inflating
                // or measuring leaves the earlier width and height in place.
                width = view?.measuredWidth ?: SystemUtils.screenWidth
                height = view?.measuredHeight ?: SystemUtils.getScreenHeight()
            } catch (ignore: Exception) {
            }
            return this
        }

        fun setView(view: View): Builder {
            // create a view
            try {
                this.view = view
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                width = view.measuredWidth
                height = view.measuredHeight
            } catch (_: Exception) {

            }
            return this
        }

        /**
         * This only works after inflateLayout or setView. Before that, view is null and the
         * listener is dropped without an error.
         */
        fun setClickListener(viewId: Int, listener: View.OnClickListener?): Builder {
            view?.findViewById<View>(viewId)?.setOnClickListener(listener)
            return this
        }

        /**
         * The theme is read here, so themeResId has to be set before build is called.
         */
        fun build(): CustomDialog {
            return if (themeResId != -1) {
                CustomDialog(this, themeResId)
            } else {
                CustomDialog(this)
            }
        }
    }

    private var width: Int
    private var height: Int
    val cancelOnTouchOutside: Boolean
    val cancelable: Boolean
    private var contentView: View?

    constructor(builder: Builder) : super(builder.context) {
        height = builder.height
        width = builder.width
        cancelOnTouchOutside = builder.cancelOnTouchOutside
        cancelable = builder.cancelable
        contentView = builder.view
    }

    constructor(builder: Builder, themeResId: Int) : super(builder.context, themeResId) {
        height = builder.height
        width = builder.width
        cancelOnTouchOutside = builder.cancelOnTouchOutside
        cancelable = builder.cancelable
        contentView = builder.view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a content view, none of the cancel flags or window sizing below are applied.
        if (contentView != null) {
            setContentView(contentView!!)
            setCanceledOnTouchOutside(cancelOnTouchOutside)
            setCancelable(cancelable)
            val window = window
            val lp = window?.attributes
            lp?.gravity = Gravity.CENTER
            // The full-screen fallback applies only when both sides are zero or less. With width 0
            // and height 200, the 0 is passed through unchanged.
            if (height <= 0 && width <= 0) {
                height = SystemUtils.getScreenHeight()
                width = SystemUtils.screenWidth
            }
            lp?.height = height
            lp?.width = width
            window?.setAttributes(lp)
        }
    }

    /**
     * Returns null when there is no content view, or when the id is not found inside it.
     */
    fun findChildView(id: Int): View? {
        return findViewById(id, contentView)
    }

    private fun findViewById(id: Int, view: View?): View? {
        return if (view == null) {
            null
        } else view.findViewById(id)
    }

    /**
     * Swallows exceptions from super.dismiss, so a call that fails leaves the dialog as it was,
     * with no error raised.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (ignore: Exception) {
        }
    }
}
