/*
 * Stores an icon phrase and a numeric icon code, parcelled as a string followed by an int.
 * createFromParcel asserts the phrase is non-null with !!, which holds for records written here
 * because IconPhrase is a non-null String.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable

data class WeatherIcon(val IconPhrase: String, val WeatherIcon: Int) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherIcon> = object : Parcelable.Creator<WeatherIcon> {
            override fun createFromParcel(parcel: Parcel): WeatherIcon {
                return WeatherIcon(parcel.readString()!!, parcel.readInt())
            }

            override fun newArray(size: Int): Array<WeatherIcon?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(IconPhrase)
        dest.writeInt(WeatherIcon)
    }
}
