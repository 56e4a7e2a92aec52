/*
 * Wraps one page of themes with two paging flags for transfer through a Parcel. The stream is
 * isLoadMore, hasLoadMore, a list presence flag, then a count and that many inline Theme records.
 * CREATOR reads them back in the same order.
 */
package com.talsano.shortcut.app.themes.model

import android.os.Parcel
import android.os.Parcelable

data class ThemeBean(
    var isLoadMore: Boolean = false,
    var hasLoadMore: Boolean = false,
    var list: List<Theme>?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(if (this.isLoadMore) 1 else 0)
        parcel.writeInt(if (this.hasLoadMore) 1 else 0)
        if (this.list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.list!!.size)
            for (theme in this.list!!) {
                theme.writeToParcel(parcel, i)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeBean> = object : Parcelable.Creator<ThemeBean> {
            override fun createFromParcel(parcel: Parcel): ThemeBean {
                val loadMoreFlag = parcel.readInt()
                // hasLoadMore starts as true and is cleared only when its int is 0, so any nonzero
                // value, not just 1, reads as true.
                var hasLoadMore = true
                val isLoadMore = loadMoreFlag != 0
                if (parcel.readInt() == 0) {
                    hasLoadMore = false
                }
                var list: List<Theme>? = null
                if (parcel.readInt() != 0) {
                    var arrayList = arrayListOf<Theme>()
                    val themeCount: Int = parcel.readInt()
                    for (i in 0 until themeCount) {
                        // Each Theme.CREATOR call consumes one whole Theme record, leaving the
                        // parcel positioned at the start of the next one.
                        arrayList.add(Theme.CREATOR.createFromParcel(parcel))
                    }
                    list = arrayList
                }
                return ThemeBean(isLoadMore, hasLoadMore, list)
            }

            override fun newArray(i: Int): Array<ThemeBean?> {
                return arrayOfNulls<ThemeBean>(i)
            }
        }
    }
}
