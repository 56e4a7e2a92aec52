/*
 * Describes one guide element as a Parcelable: its kind from the TYPE_ constants, a resource id
 * and optional format arguments. writeToParcel and the CREATOR handle the three fields in the same
 * order, so an instance can travel inside a Bundle or Intent.
 */
package com.talsano.shortcut.compose.ui.model

import android.os.Parcel
import android.os.Parcelable

data class GuideWidget(
    val type: Int,
    val resId: Int = -1,
    var formatArgs: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Field order here must match the reads in createFromParcel, or every value would shift.
        dest.writeInt(type)
        dest.writeInt(resId)
        dest.writeString(formatArgs)
    }

    companion object {
        const val TYPE_TITLE: Int = 0 // Title
        const val TYPE_DES: Int = 1 // Description
        const val TYPE_IMG: Int = 2 // Image
        const val TYPE_BTN: Int = 3 // Button

        @JvmField
        val CREATOR: Parcelable.Creator<GuideWidget> =
            object : Parcelable.Creator<GuideWidget> {
                override fun createFromParcel(src: Parcel): GuideWidget =
                    GuideWidget(
                        type = src.readInt(),
                        resId = src.readInt(),
                        formatArgs = src.readString(),
                    )

                override fun newArray(size: Int) = arrayOfNulls<GuideWidget>(size)
            }
    }
}
