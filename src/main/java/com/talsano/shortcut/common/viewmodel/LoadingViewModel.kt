/*
 * Switches a screen between a loading card and a hint icon with a title, using views the caller
 * assigns to the fields. Every call skips any view that is still null.
 */
package com.talsano.shortcut.common.viewmodel

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel

class LoadingViewModel : ViewModel() {

    @SuppressLint("StaticFieldLeak")
    var loadingIV: CardView? = null

    @SuppressLint("StaticFieldLeak")
    var hintIV: ImageView? = null

    @SuppressLint("StaticFieldLeak")
    var hintTitleTV: TextView? = null

    fun showLoading() {
        loadingIV?.visibility = View.VISIBLE
        hideMsg()
    }

    /**
     * A value of -1 keeps the current image or text; either way the hint views are shown and the
     * loading card is hidden.
     */
    fun showMsg(@DrawableRes iconRes: Int = -1, @StringRes titleRes: Int = -1) {
        hintIV?.visibility = View.VISIBLE
        hintTitleTV?.visibility = View.VISIBLE
        if (iconRes != -1)
            hintIV?.setImageResource(iconRes)
        if (titleRes != -1)
            hintTitleTV?.setText(titleRes)
        hideLoading()
    }

    fun hideLoading() {
        loadingIV?.visibility = View.GONE
    }

    fun hideMsg() {
        hintIV?.visibility = View.GONE
        hintTitleTV?.visibility = View.GONE
    }

    /**
     * Drops the view references so they are not held once the ViewModel is cleared.
     */
    override fun onCleared() {
        hintIV = null
        hintTitleTV = null
        loadingIV = null
        super.onCleared()
    }
}
