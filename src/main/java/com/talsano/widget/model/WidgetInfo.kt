/*
 * Holds one widget's settings (category, layout number, image and background variants, text
 * styling and photo choices) and carries them through Android Parcels. writeToParcel, the Parcel
 * constructor and readFromParcel walk the same fields in the same order, so a field that is added
 * or moved must change in all three together. getViewType folds the category and layout pair into
 * one integer from the companion constants, and turns the object into a random clock when the pair
 * is unknown. Equality and hashing use only id, and isVip combines the vip flag with a remote
 * configuration value.
 */
package com.talsano.widget.model

import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import kotlin.random.Random

/**
 * All properties are mutable. widgetLayout defaults to -1, which matches no layout branch in
 * getViewType, so such an object reaches a real type only through the photo category or the clock
 * fallback.
 */
class WidgetInfo(
    var id: String?,
    var img: String?,
    var category: String? = null,
    var textColor: String? = null,
    var font: String? = null,
    var widgetLayout: Int = -1,
    var vip: Int = 0,
    var dailyQuote: String? = null,
    var name: String? = null,
    var photos: Pair<ArrayList<String>, Int>? = null,
    var photoRandom: Boolean = false,
    var photoPreview: String? = null,
    var widgetId: Int = 0,
    var imgS: String? = null,
    var imgM: String? = null,
    var imgL: String? = null,
    var photoFrame: PhotoFrame? = null,
    var textGravity: Int = Gravity.START or Gravity.TOP,
    var text: String? = null,
    var textSize: Float = 20f,
    var timeUnit: Int = 12,
    var bgS: String? = null,
    var bgM: String? = null,
    var bgL: String? = null,
    var bgSec: String? = null,
    var layoutSec: Int = 1,
) : Parcelable {
    /**
     * The view type constants sit in separate numeric bands: clock 1 to 7, digital clock 50 to 56,
     * calendar 100 to 103, daily quote 150 to 152, equipment panel 200 to 204, photo 301 and
     * weather 350 to 351. One integer therefore names both category and layout without overlap.
     */
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WidgetInfo> = object : Parcelable.Creator<WidgetInfo> {
            override fun createFromParcel(source: Parcel): WidgetInfo {
                return WidgetInfo(source)
            }

            override fun newArray(size: Int): Array<WidgetInfo?> {
                return arrayOfNulls(size)
            }
        }

        const val CLOCK_TYPE_1: Int = 1
        const val CLOCK_TYPE_2: Int = 2
        const val CLOCK_TYPE_3: Int = 3
        const val CLOCK_TYPE_4: Int = 4
        const val CLOCK_TYPE_5: Int = 5
        const val CLOCK_TYPE_6: Int = 6
        const val CLOCK_TYPE_7: Int = 7

        const val CALENDAR_TYPE_1 = 100
        const val CALENDAR_TYPE_2 = 101
        const val CALENDAR_TYPE_3 = 102
        const val CALENDAR_TYPE_4 = 103

        const val DIGITALCLOCK_TYPE_1 = 50
        const val DIGITALCLOCK_TYPE_2 = 51
        const val DIGITALCLOCK_TYPE_3 = 52
        const val DIGITALCLOCK_TYPE_4 = 53
        const val DIGITALCLOCK_TYPE_5 = 54
        const val DIGITALCLOCK_TYPE_6 = 55
        const val DIGITALCLOCK_TYPE_7 = 56

        const val DAILY_QUOTE_TYPE_1 = 150
        const val DAILY_QUOTE_TYPE_2 = 151
        const val DAILY_QUOTE_TYPE_3 = 152

        const val PHOTO_TYPE_1 = 301

        const val WEATHER_TYPE_1 = 350
        const val WEATHER_TYPE_2 = 351

        const val EQUIPMENT_PANEL_TYPE_1 = 200
        const val EQUIPMENT_PANEL_TYPE_2 = 201
        const val EQUIPMENT_PANEL_TYPE_3 = 202
        const val EQUIPMENT_PANEL_TYPE_4 = 203
        const val EQUIPMENT_PANEL_TYPE_5 = 204

        const val WIDGETS_LIBRARY = "widgets_library"
        const val WIDGETS_UNLOCK = "widgets_unlock"
    }

    /**
     * Base for the Parcel constructor. It sets widgetLayout to 0 instead of the primary default -1
     * and starts photos as an empty list paired with 0.
     */
    constructor() : this(null, img = null, widgetLayout = 0) {
        photos = Pair(arrayListOf(), 0)
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch shifts every later
     * read onto the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        img = parcel.readString()
        category = parcel.readString()
        textColor = parcel.readString()
        font = parcel.readString()
        widgetLayout = parcel.readInt()
        vip = parcel.readInt()
        dailyQuote = parcel.readString()
        name = parcel.readString()
        // A null written by writeSerializable comes back as null, which the nullable cast accepts.
        photos = parcel.readSerializable() as Pair<ArrayList<String>, Int>?
        photoRandom = parcel.readByte().toInt() != 0
        photoPreview = parcel.readString()
        // If readInt throws here, widgetId becomes 0 and reading continues with imgS.
        widgetId = try {
            parcel.readInt()
        } catch (e: Exception) {
            0
        }
        imgS = parcel.readString()
        imgM = parcel.readString()
        imgL = parcel.readString()
        // The PhotoFrame class loader is passed so the nested Parcelable can be instantiated.
        photoFrame = parcel.readParcelable(PhotoFrame::class.java.classLoader)
        textGravity = parcel.readInt()
        text = parcel.readString()
        textSize = parcel.readFloat()
        timeUnit = parcel.readInt()
        bgS = parcel.readString()
        bgM = parcel.readString()
        bgL = parcel.readString()
        bgSec = parcel.readString()
        layoutSec = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two instances are equal when their ids match, even if every other field differs; two null
     * ids also count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        if (other is WidgetInfo) {
            return this.id == other.id
        }
        return false
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable String gives 0 for null, so this stays consistent with
        // equals.
        return id.hashCode()
    }

    /**
     * Checks the category first and then the layout number inside it. For example, category
     * "calendar" with layout 3 returns 102. Photo returns 301 whatever the layout is. An unmatched
     * category, or a layout outside its branch such as "calendar" with 9, leaves the when and
     * reaches the fallback below, which changes category and widgetLayout on this object.
     */
    fun getViewType(rebuild: Boolean =false): Int {
        when {
            category == "clock" -> {
                when (widgetLayout) {
                    1 -> return CLOCK_TYPE_1
                    2 -> return CLOCK_TYPE_2
                    3 -> return CLOCK_TYPE_3
                    4 -> return CLOCK_TYPE_4
                    5 -> return CLOCK_TYPE_5
                    6 -> return CLOCK_TYPE_6
                    7 -> return CLOCK_TYPE_7
                }
            }

            category == "digital_clock" -> {
                when (widgetLayout) {
                    1 -> return DIGITALCLOCK_TYPE_1
                    2 -> return DIGITALCLOCK_TYPE_2
                    3 -> return DIGITALCLOCK_TYPE_3
                    4 -> return DIGITALCLOCK_TYPE_4
                    5 -> return DIGITALCLOCK_TYPE_5
                    6 -> return DIGITALCLOCK_TYPE_6
                    7 -> return DIGITALCLOCK_TYPE_7
                }
            }

            category == "daily_quote" -> {
                when (widgetLayout) {
                    1 -> return DAILY_QUOTE_TYPE_1
                    2 -> return DAILY_QUOTE_TYPE_2
                    3 -> return DAILY_QUOTE_TYPE_3
                }
            }

            category == "calendar" -> {
                when (widgetLayout) {
                    1 -> return CALENDAR_TYPE_1
                    2 -> return CALENDAR_TYPE_2
                    3 -> return CALENDAR_TYPE_3
                    4 -> return CALENDAR_TYPE_4
                }
            }

            category == "photo" -> {
                return PHOTO_TYPE_1
            }

            category == "weather" -> {
                when (widgetLayout) {
                    1 -> return WEATHER_TYPE_1
                    2 -> return WEATHER_TYPE_2
                }
            }

            category == "equipment_panel" -> {
                when (widgetLayout) {
                    1 -> return EQUIPMENT_PANEL_TYPE_1
                    2 -> return EQUIPMENT_PANEL_TYPE_2
                    3 -> return EQUIPMENT_PANEL_TYPE_3
                    4 -> return EQUIPMENT_PANEL_TYPE_4
                    5 -> return EQUIPMENT_PANEL_TYPE_5
                }
            }
        }
        // Unknown category or layout: fall back to a random analog clock layout
        category = "clock"
        // Only layouts 1 to 6 are drawn, never 7. Because CLOCK_TYPE_1 to CLOCK_TYPE_6 equal 1 to
        // 6, the returned layout is also the matching clock view type; a draw of 4, for example,
        // returns CLOCK_TYPE_4.
        widgetLayout = (1..6).random(Random)
        return widgetLayout
    }
    /**
     * True only when vip is 1 and the remote value for "country_vip_show" is the string "1"; "1"
     * is also the default passed to the lookup.
     */
    fun isVip(): Boolean {
        if (vip == 1) {
            return "1" == RemoteConfigRepository.getString("country_vip_show", "1")
        }
        return false
    }

    /**
     * Fills this existing instance from a Parcel using the same field order as writeToParcel.
     */
    fun readFromParcel(source: Parcel) {
        id = source.readString()
        img = source.readString()
        category = source.readString()
        textColor = source.readString()
        font = source.readString()
        widgetLayout = source.readInt()
        vip = source.readInt()
        dailyQuote = source.readString()
        name = source.readString()
        photos = source.readSerializable() as Pair<ArrayList<String>, Int>?
        photoRandom = source.readByte().toInt() != 0
        photoPreview = source.readString()
        widgetId = source.readInt()
        imgS = source.readString()
        imgM = source.readString()
        imgL = source.readString()
        photoFrame = source.readParcelable(PhotoFrame::class.java.classLoader)
        textGravity = source.readInt()
        text = source.readString()
        textSize = source.readFloat()
        timeUnit = source.readInt()
        bgS = source.readString()
        bgM = source.readString()
        bgL = source.readString()
        bgSec = source.readString()
        layoutSec = source.readInt()

    }

    /**
     * This sequence defines the wire format that both readers depend on, so field order must not
     * change independently.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(img)
        dest.writeString(category)
        dest.writeString(textColor)
        dest.writeString(font)
        dest.writeInt(widgetLayout)
        dest.writeInt(vip)
        dest.writeString(dailyQuote)
        dest.writeString(name)
        // photos is written with Java serialization, so the pair and its list go through
        // Serializable rather than typed Parcel calls.
        dest.writeSerializable(photos)
        dest.writeByte(if (photoRandom) 1.toByte() else 0.toByte())
        dest.writeString(photoPreview)
        dest.writeInt(widgetId)
        dest.writeString(imgS)
        dest.writeString(imgM)
        dest.writeString(imgL)
        // The nested PhotoFrame writes itself, and the flags are passed through to it; a null
        // photoFrame is accepted.
        dest.writeParcelable(photoFrame, flags)
        dest.writeInt(textGravity)
        dest.writeString(text)
        dest.writeFloat(textSize)
        dest.writeInt(timeUnit)
        dest.writeString(bgS)
        dest.writeString(bgM)
        dest.writeString(bgL)
        dest.writeString(bgSec)
        dest.writeInt(layoutSec)
    }
}
