package com.talsano.widget.manager

import android.util.Log

/** Logs this text at debug level under the weather tag. */
internal fun String.d() {
    Log.d("WidgetWeather", this)
}
