/*
 * Carries a theme designer's name, download value and license, and flattens them into a Parcel as
 * three nullable strings. writeToParcel and CREATOR must keep the same field order, because a
 * Parcel stores no field names.
 */
package com.talsano.shortcut.app.themes.model

import android.os.Parcel
import android.os.Parcelable

class Designer(
    var designerName: String? = null, var designerDownload: String? = null,
    var license: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.designerName)
        parcel.writeString(this.designerDownload)
        parcel.writeString(this.license)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Designer> = object : Parcelable.Creator<Designer> {
            override fun createFromParcel(parcel: Parcel): Designer {
                // Kotlin evaluates arguments left to right, so the reads match the write order:
                // name, download, then license.
                return Designer(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(i: Int): Array<Designer?> {
                return arrayOfNulls<Designer>(i)
            }
        }
    }
}
