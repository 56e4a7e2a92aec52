/*
 * Pairs a Theme with a cache flag for passing through a Parcel, writing the full Theme record
 * first and the flag after it.
 */
package com.talsano.shortcut.app.themes.model

import android.os.Parcel
import android.os.Parcelable

data class PreviewBean(var theme: Theme, var cache: Boolean = false) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        // The theme is written inline with no presence flag, so Theme.CREATOR must read it before
        // the cache int is read.
        this.theme.writeToParcel(parcel, i)
        parcel.writeInt(if (this.cache) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PreviewBean> = object : Parcelable.Creator<PreviewBean> {
            override fun createFromParcel(parcel: Parcel): PreviewBean {
                return PreviewBean(
                    Theme.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(i: Int): Array<PreviewBean?> {
                return arrayOfNulls<PreviewBean>(i)
            }
        }
    }
}
