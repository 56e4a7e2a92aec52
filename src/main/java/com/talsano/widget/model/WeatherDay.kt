/*
 * Holds one daily forecast entry: day and night icons, an epoch date and a temperature. It
 * flattens them into a Parcel in the same order its CREATOR reads them. Each nullable nested
 * object is preceded by an int flag, 0 for null and 1 for present, followed by that type's own
 * parcel record. WeatherBean embeds these records inside its day list.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable

data class WeatherDay(
    val day: WeatherIcon?,
    val epochDate: Long,
    val night: WeatherIcon?,
    val temperature: Temperature?,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherDay> = object : Parcelable.Creator<WeatherDay> {
            override fun createFromParcel(parcel: Parcel): WeatherDay {
                return WeatherDay(
                    if (parcel.readInt() == 0) null else WeatherIcon.CREATOR.createFromParcel(parcel),
                    parcel.readLong(),
                    if (parcel.readInt() == 0) null else WeatherIcon.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Temperature.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<WeatherDay?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order day flag/icon, epochDate, night flag/icon, temperature flag/record must match
     * createFromParcel exactly, or every later read would pick up the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (day == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            day.writeToParcel(dest, flags)
        }
        dest.writeLong(epochDate)
        if (night == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            night.writeToParcel(dest, flags)
        }
        if (temperature == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            temperature.writeToParcel(dest, flags)
        }
    }
}
