/*
 * Parcelable pair of a Theme and a cache flag: the Theme is written first through its own
 * writeToParcel and the flag follows as an int, and createFromParcel reads them back in that same
 * order.
 */
package com.talsano.shortcut.app.wallpaper.model

import android.os.Parcel
import android.os.Parcelable
import com.talsano.shortcut.app.themes.model.Theme

data class PreviewBean(
    var theme: Theme,
    var cache: Boolean = false
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        theme.writeToParcel(out, flags)
        out.writeInt(if (cache) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PreviewBean> {
        override fun createFromParcel(source: Parcel): PreviewBean {
            val theme: Theme = Theme.CREATOR.createFromParcel(source)
            // Any non-zero int reads back as true.
            val cache: Boolean = source.readInt() != 0
            return PreviewBean(theme, cache)
        }

        override fun newArray(size: Int): Array<PreviewBean?> {
            return arrayOfNulls(size)
        }

    }
}
