/*
 * Carries four nullable location strings through a Parcel as consecutive strings, read back by
 * position in the same order. No presence flags are needed because writeString and readString
 * carry null themselves. Because reads are positional, swapping two writes without swapping the
 * matching reads would silently exchange values. WeatherBean writes this record only after its own
 * presence flag.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable

data class WeatherParams(
    val locationKey: String?,
    val country: String?,
    val offset: String?,
    val countryName: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherParams> = object : Parcelable.Creator<WeatherParams> {
            override fun createFromParcel(parcel: Parcel): WeatherParams {
                return WeatherParams(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<WeatherParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(locationKey)
        dest.writeString(country)
        dest.writeString(offset)
        dest.writeString(countryName)
    }
}
