/*
 * Carries one location's forecast through an Android Parcel: country name, daily and hourly lists,
 * coordinates and lookup params. writeToParcel emits the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order. The nullable lists and params
 * each start with an int presence flag (0 for null, 1 for present), and the lists then give their
 * size. Each element is written by its own writeToParcel and rebuilt by its own CREATOR, so any
 * layout change must be made on both sides together.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable

data class WeatherBean(
    val countryName: String?,
    val day: List<WeatherDay>?,
    val hour: List<WeatherHour>?,
    var lat: String,
    var lon: String,
    val params: WeatherParams?,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherBean> = object : Parcelable.Creator<WeatherBean> {
            override fun createFromParcel(parcel: Parcel): WeatherBean {
                return WeatherBean(
                    parcel.readString(),
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        ArrayList<WeatherDay>(size).apply {
                            repeat(size) { add(WeatherDay.CREATOR.createFromParcel(parcel)) }
                        }
                    } else {
                        null
                    },
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        ArrayList<WeatherHour>(size).apply {
                            repeat(size) { add(WeatherHour.CREATOR.createFromParcel(parcel)) }
                        }
                    } else {
                        null
                    },
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) WeatherParams.CREATOR.createFromParcel(parcel) else null
                )
            }

            override fun newArray(size: Int): Array<WeatherBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(countryName)
        // Write order is countryName, then day flag/size/items, hour flag/size/items, lat, lon and
        // the params flag/record, mirroring the reads in createFromParcel.
        if (day == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(day.size)
            day.forEach { it.writeToParcel(dest, flags) }
        }
        if (hour == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(hour.size)
            hour.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeString(lat)
        dest.writeString(lon)
        if (params == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            params.writeToParcel(dest, flags)
        }
    }
}
