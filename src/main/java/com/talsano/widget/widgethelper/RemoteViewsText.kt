package com.talsano.widget.widgethelper

import android.util.TypedValue
import android.widget.RemoteViews
import com.talsano.shortcut.common.utils.SystemUtils

/** Sets a RemoteViews text size given at the design width, scaled to this screen's width. */
fun RemoteViews.setTextSize(viewId: Int, size: Int) {
    setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(size))
}
