package com.talsano.shortcut.app.icons.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One icon of a pack: its image and the package name (or a part of it) of the app it is meant for.
 * Parcel layout: img, pkgName.
 */
class Icon(var img: String?, var pkgName: String?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.img)
        parcel.writeString(this.pkgName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Icon> = object : Parcelable.Creator<Icon> {
            override fun createFromParcel(parcel: Parcel): Icon {
                return Icon(parcel.readString(), parcel.readString())
            }

            override fun newArray(i: Int): Array<Icon?> {
                return arrayOfNulls<Icon>(i)
            }
        }
    }
}
