/*
 * Describes one theme: its icons, wallpapers, previews, widgets, designer and media URLs, plus a
 * VIP check that also consults remote config. writeToParcel lays the fields out in one fixed
 * sequence, and CREATOR reads them back in exactly that sequence. Nested Icon, WidgetInfo and
 * Designer records are written inline by their own writeToParcel and read by their own CREATOR, so
 * any field that is added or reordered must change on both sides.
 */
package com.talsano.shortcut.app.themes.model

import android.os.Parcel
import android.os.Parcelable
import com.talsano.shortcut.app.icons.model.Icon
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.widget.model.WidgetInfo

class Theme(
    val downloadCount: Int,
    var icons: List<Icon>?,
    val id: String,
    var name: String?,
    var wallpaper: List<String>?,
    var preview: List<String>?,
    val vip: Int,
    var widgets: List<WidgetInfo>?,
    var designer: Designer?,
    var thumbUrl: List<String>?,
    var videoUrl: List<String>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    // A VIP theme is only shown as VIP while the remote config switch is on
    fun isVip(): Boolean {
        // Returns true only when vip equals 1 and the config value for country_vip_show is the
        // string "1". "1" is also the fallback passed to getString, and a vip of 0 never counts.
        if ((this.vip == 1) && "1" == RemoteConfigRepository.getString(
                "country_vip_show",
                "1"
            )
        ) return true
        return false
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {

        parcel.writeInt(this.downloadCount)
        // Nullable lists are preceded by a 0/1 presence flag
        if (this.icons == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count follows the flag so the reader knows how many Icon records to consume. For
            // three icons the stream is 1, 3, then three Icon records.
            parcel.writeInt(this.icons!!.size)
            for (icon in this.icons!!) {
                icon.writeToParcel(parcel, i)
            }
        }
        parcel.writeString(this.id)
        parcel.writeString(this.name)
        // writeStringList marks a null list distinctly, and createStringArrayList turns that mark
        // back into null rather than an empty list.
        parcel.writeStringList(this.wallpaper)
        parcel.writeStringList(this.preview)
        parcel.writeInt(this.vip)
        if (this.widgets == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.widgets!!.size)
            for (info in this.widgets!!) {
                info.writeToParcel(parcel, i)
            }
        }
        if (this.designer == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.designer!!.writeToParcel(parcel, i)
        }
        parcel.writeStringList(this.thumbUrl)
        parcel.writeStringList(this.videoUrl)
    }

    companion object {
        const val THEME_UNLOCK = "theme_unlock"

        @JvmField
        val CREATOR: Parcelable.Creator<Theme> = object : Parcelable.Creator<Theme> {
            override fun createFromParcel(parcel: Parcel): Theme {
                val downloadCount = parcel.readInt()
                var icons: List<Icon>? = null
                if (parcel.readInt() != 0) {
                    val iconList = arrayListOf<Icon>()
                    val iconCount: Int = parcel.readInt()
                    for (index in 0 until iconCount) {
                        iconList.add(Icon.CREATOR.createFromParcel(parcel))
                    }
                    icons = iconList
                }
                // Constructor arguments are read left to right in write order: id, name,
                // wallpaper, preview, vip. Because of the !!, a null id string throws here.
                val theme = Theme(
                    downloadCount, icons, parcel.readString()!!, parcel.readString(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.readInt(), null, null,
                    null, null
                )
                // Widgets, designer and the URL lists come after vip in the stream, so they are
                // filled in after construction, in that same order.
                var widget: List<WidgetInfo>? = null
                if (parcel.readInt() != 0) {
                    val widgetList = arrayListOf<WidgetInfo>()
                    val widgetCount = parcel.readInt()
                    for (index in 0 until widgetCount) {
                        widgetList.add(WidgetInfo.CREATOR.createFromParcel(parcel))
                    }
                    widget = widgetList
                }
                theme.widgets = widget
                // A 0 flag means no Designer record follows; any other value reads one.
                theme.designer =
                    if (parcel.readInt() == 0) null else Designer.CREATOR.createFromParcel(parcel)
                theme.thumbUrl = parcel.createStringArrayList()
                theme.videoUrl = parcel.createStringArrayList()
                return theme
            }

            override fun newArray(i: Int): Array<Theme?> {
                return arrayOfNulls<Theme>(i)
            }
        }
    }
}
