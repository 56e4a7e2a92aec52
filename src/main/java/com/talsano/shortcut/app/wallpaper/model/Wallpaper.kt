/*
 * Wallpaper entry that is Parcelable and compared by id alone. Its six fields are written to a
 * Parcel in declaration order and read back in the same order, and the VIP check combines the vip
 * field with a remote-config switch.
 */
package com.talsano.shortcut.app.wallpaper.model

import android.os.Parcel
import android.os.Parcelable
import com.talsano.shortcut.common.config.RemoteConfigRepository

class Wallpaper(
    val id: String,
    var name: String?,
    val vip: Int,
    var preview: String?,
    var wallpaperUrl: String?,
    var videoUrl: String?
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (this === other)
            return true
        if (other !is Wallpaper)
            return false
        // Only id counts, so two entries with the same id but different URLs are equal; hashCode
        // uses id as well to stay consistent.
        return this.id == other.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    /**
     * 是否是vip壁纸
     * vip字段表示壁纸是否是vip壁纸
     * 远程配置 country_vip_show 为 "1" 时才生效
     */
    fun isVip(): Boolean {
        // Example: vip 1 with config value "1" gives true; vip 1 with "0", or vip 2 with any
        // value, gives false.
        return (this.vip == 1) && ("1" == RemoteConfigRepository.getString(
            "country_vip_show",
            "1"
        ))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.name)
        parcel.writeInt(this.vip)
        parcel.writeString(this.preview)
        parcel.writeString(this.wallpaperUrl)
        parcel.writeString(this.videoUrl)
    }

    companion object CREATOR : Parcelable.Creator<Wallpaper> {
        override fun createFromParcel(parcel: Parcel): Wallpaper {
            // The !! on id relies on the parcel having been written by writeToParcel, where id is
            // never null.
            return Wallpaper(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Wallpaper?> {
            return arrayOfNulls(size)
        }
    }
}
