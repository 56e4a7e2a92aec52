/*
 * Icon pack model that writes itself and its icons to a Parcel and reads them back in the same
 * order through CREATOR.
 */
package com.talsano.shortcut.app.icons.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An icon pack of the Icons tab. Parcel layout: id, name, preview, vip, then a 0/1 presence flag
 * for icons, its size and each Icon inline.
 */
class IconBean(
    val id: String?,
    var name: String?,
    var preview: String?,
    val vip: Int,
    var icons: List<Icon>?
) : Parcelable {

    /**
     * Only vip == 1 counts; 0 or any other value is not VIP.
     */
    val isVip: Boolean
        get() = this.vip == 1

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.name)
        parcel.writeString(this.preview)
        parcel.writeInt(this.vip)
        // The flag keeps null apart from empty: null writes 0, an empty list writes 1 then size 0.
        if (this.icons == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.icons!!.size)
            for (icon in this.icons!!) {
                // Icons are written inline with no flag of their own, so the reader must call
                // Icon.CREATOR the same number of times.
                icon.writeToParcel(parcel, i)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IconBean> = object : Parcelable.Creator<IconBean> {
            override fun createFromParcel(parcel: Parcel): IconBean {
                // Kotlin evaluates arguments left to right, matching the written order id, name,
                // preview, vip.
                val bean = IconBean(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), null)
                if (parcel.readInt() != 0) {
                    val count = parcel.readInt()
                    val icons = ArrayList<Icon>(count)
                    for (index in 0 until count) {
                        icons.add(Icon.CREATOR.createFromParcel(parcel))
                    }
                    bean.icons = icons
                }
                return bean
            }

            override fun newArray(i: Int): Array<IconBean?> {
                return arrayOfNulls<IconBean>(i)
            }
        }
    }
}
