/*
 * Parcels one hourly forecast entry field by field, and CREATOR reads it back in the same
 * sequence; WeatherBean nests these records inside its hour list. Only temperature carries a
 * presence flag. iconPhrase relies on writeString/readString to carry null, and the icon code is a
 * plain int.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Data class representing weather information for a specific hour.
 */
data class WeatherHour(
    val epochDateTime: Long,
    val iconPhrase: String?,
    val temperature: TemperatureData?,
    val weatherIcon: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherHour> = object : Parcelable.Creator<WeatherHour> {
            override fun createFromParcel(parcel: Parcel): WeatherHour {
                return WeatherHour(
                    parcel.readLong(), // epochDateTime
                    parcel.readString(), // iconPhrase
                    if (parcel.readInt() == 0) null else TemperatureData.CREATOR.createFromParcel(parcel), // temperature
                    parcel.readInt() // weatherIcon
                )
            }

            override fun newArray(size: Int): Array<WeatherHour?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order is epochDateTime, iconPhrase, temperature flag/record, weatherIcon, matching the reads
     * above.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(epochDateTime)
        dest.writeString(iconPhrase)
        if (temperature == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            temperature.writeToParcel(dest, flags)
        }
        dest.writeInt(weatherIcon)
    }
}
