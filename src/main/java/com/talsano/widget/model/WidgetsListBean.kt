/*
 * Carries a list of widget entries together with a category string and two paging flags, and
 * writes them to a Parcel by hand. Each entry uses WidgetInfo's own parcel format.
 * WidgetsListBeanCreator reads the fields back in the exact order writeToParcel emits them, with
 * an int marker separating a null list from a present one.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class WidgetsListBean(
    var isLoadMore: Boolean = false,
    var hasLoadMore: Boolean = false,
    val categories: String?,
    var list: List<WidgetInfo>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "WidgetsListBean(isLoadMore=$isLoadMore, hasLoadMore=$hasLoadMore, categories=$categories, list=$list)"
    }

    /**
     * List comparison uses WidgetInfo.equals, so two beans whose lists hold entries with the same
     * ids in the same order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WidgetsListBean) return false

        if (isLoadMore != other.isLoadMore) return false
        if (hasLoadMore != other.hasLoadMore) return false
        if (categories != other.categories) return false
        if (list != other.list) return false

        return true
    }

    /**
     * Combines the four fields with the multiplier 31, treating null categories or list as 0 and
     * booleans as 1 or 0.
     */
    override fun hashCode(): Int {
        var result = if (isLoadMore) 1 else 0
        result = 31 * result + (if (hasLoadMore) 1 else 0)
        result = 31 * result + (categories?.hashCode() ?: 0)
        result = 31 * result + (list?.hashCode() ?: 0)
        return result
    }

    /**
     * Booleans go out as ints. A list of two entries writes 1, then 2, then both entries in
     * sequence. An empty list writes 1 and 0, which reads back as an empty list rather than null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt((if (this.isLoadMore) 1 else 0))
        out.writeInt((if (this.hasLoadMore) 1 else 0))
        out.writeString(categories)
        if (this.list == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(list!!.size)
            list!!.forEach { it.writeToParcel(out, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetsListBean> = WidgetsListBeanCreator()
    }

    class WidgetsListBeanCreator : Parcelable.Creator<WidgetsListBean> {
        override fun createFromParcel(parcel: Parcel): WidgetsListBean {
            // The flags are read into locals first because the named arguments below are evaluated
            // in call order, which would otherwise read categories before the flags.
            val isLoadMore = parcel.readInt() != 0
            val hasLoadMore = parcel.readInt() != 0
            val categories = parcel.readString()
            return WidgetsListBean(
                categories = categories,
                list = if (parcel.readInt() == 0) null else {
                    val count = parcel.readInt()
                    ArrayList<WidgetInfo>(count).apply {
                        repeat(count) {
                            // Each entry is read through WidgetInfo.CREATOR, matching the
                            // per-entry writeToParcel calls.
                            add(WidgetInfo.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                isLoadMore = isLoadMore,
                hasLoadMore = hasLoadMore
            )
        }

        override fun newArray(size: Int): Array<WidgetsListBean?> {
            return arrayOfNulls(size)
        }
    }
}
