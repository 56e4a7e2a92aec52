/*
 * Holds the fetched ad slots and a timeused string, and implements Parcelable with a one-int
 * payload.
 */
package com.talsano.shortcut.common.ad.config.model

import android.os.Parcel
import android.os.Parcelable
import com.synovik.mediation.model.Slot

class AdConfigData : Parcelable {
    val adSlotList: List<Slot>? = null

    val timeused: String? = null
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only this marker goes into the Parcel; neither field is written.
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdConfigData> = object : Parcelable.Creator<AdConfigData> {
            override fun createFromParcel(parcel: Parcel): AdConfigData {
                // Consumes the marker and returns a fresh instance, so both fields come back null.
                parcel.readInt()
                return AdConfigData()
            }

            override fun newArray(size: Int): Array<AdConfigData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
