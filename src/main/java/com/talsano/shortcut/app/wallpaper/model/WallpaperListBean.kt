/*
 * Parcelable page of wallpapers with two load-more flags. It writes both flags, then a marker
 * saying whether the list exists, then the count and each Wallpaper; createFromParcel reads that
 * same sequence to rebuild the flags and the list.
 */
package com.talsano.shortcut.app.wallpaper.model

import android.os.Parcel
import android.os.Parcelable

class WallpaperListBean(var isLoadMore: Boolean = false, var hasLoadMore: Boolean = false, var list: MutableList<Wallpaper>?) :
    Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isLoadMore) 1 else 0)
        out.writeInt(if (hasLoadMore) 1 else 0)
        // A null list is written as a single 0 marker with no count, so reading it back gives null
        // rather than an empty list.
        if (null == list) {
            out.writeInt(0)
            return
        }
        out.writeInt(1)
        out.writeInt(list!!.size)
        list!!.forEach {
            it.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WallpaperListBean> {
        override fun createFromParcel(source: Parcel): WallpaperListBean {
            val isLoadMore = source.readInt() != 0
            val hasLoadMore = source.readInt() != 0
            val isListNull = source.readInt() == 0
            if (isListNull) {
                return WallpaperListBean(isLoadMore, hasLoadMore, null)
            }
            val wallpaperTemp = source.readInt()
            // Example: ints 1, 0, 1, 2 followed by two wallpapers give isLoadMore true,
            // hasLoadMore false and a two-item list.
            val tempList = ArrayList<Wallpaper>(wallpaperTemp)
            for (i in 0 until wallpaperTemp) {
                tempList.add(Wallpaper.createFromParcel(source))
            }
            return WallpaperListBean(isLoadMore, hasLoadMore, tempList)
        }

        override fun newArray(size: Int): Array<WallpaperListBean?> {
            return arrayOfNulls(size)
        }

    }
}
