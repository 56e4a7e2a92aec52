/*
 * Styles the digital clock widgets, choosing one of several layouts by clock view type and widget
 * size and then filling in the views of that layout. createRemoteViews always returns one shell
 * layout, and getAsyncLayoutId picks the per-type layout. updateWidgetAsync expects rootView to
 * hold the views of that per-type layout. For each type it sets text sizes, then fonts, then
 * colours, then the current time, date and weekday. drawBgView loads a background bitmap itself
 * only for one view type and hands every other type to the base class. No state is kept between
 * calls, and every method works only from its arguments.
 */
package com.talsano.widget.widgethelper

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextClock
import com.bumptech.glide.Glide
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import textsize.applyTextSizes

/**
 * Declares no fields of its own, so all styling decisions come from the WidgetInfo view type, font
 * and text colour and from the WidgetSize passed into each call.
 */
class DigitalClockHelper : BaseWidgetHelper() {

    /**
     * Ignores widgetInfo and widgetSize and returns a RemoteViews for the same w_a_c layout every
     * time; variation by clock style comes only through getAsyncLayoutId and updateWidgetAsync.
     */
    override fun createRemoteViews(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize
    ): RemoteViews {
        return RemoteViews(context.packageName, R.layout.w_a_c)
    }

    /**
     * Maps view type to layout with the same set of type constants that updateWidgetAsync switches
     * on, so the two must be changed together. TYPE_7 is the only type whose layout also depends
     * on size: TYPE_7 with MEDIUM gives d_c_se_m, while TYPE_7 with SMALL or LARGE gives d_c_se.
     * Any type not listed, including unknown values, gets d_c_o; those same types are styled by
     * applyDefaultStyle.
     */
    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        return when (widgetInfo.getViewType()) {
            WidgetInfo.DIGITALCLOCK_TYPE_2 -> R.layout.d_c_t
            WidgetInfo.DIGITALCLOCK_TYPE_3 -> R.layout.d_c_th
            WidgetInfo.DIGITALCLOCK_TYPE_4 -> R.layout.d_c_fo
            WidgetInfo.DIGITALCLOCK_TYPE_5 -> R.layout.d_c_fi
            WidgetInfo.DIGITALCLOCK_TYPE_6 -> R.layout.d_c_si
            WidgetInfo.DIGITALCLOCK_TYPE_7 -> if (widgetSize == WidgetSize.MEDIUM) R.layout.d_c_se_m else R.layout.d_c_se
            else -> R.layout.d_c_o
        }
    }


    /**
     * Styles rootView in place through a when on the view type, with one branch per listed type
     * and applyDefaultStyle for everything else. Within a branch the order is sizes, typefaces,
     * colours, then text, and each of the last three steps has its own try so a failure in one
     * does not stop the next. remoteViews, widgetId and appWidgetManager are not read here.
     */
    override suspend fun updateWidgetAsync(
        context: Context,
        remoteViews: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetId: Int,
        widgetSize: WidgetSize,
        rootView: View?,
        appWidgetManager: AppWidgetManager
    ) {
        // A null rootView makes the whole method a no-op, so no sizes, colours or texts are
        // applied for that call.
        rootView?.let {
            when (widgetInfo.getViewType()) {
                // Clock style with a large time, a weekday line and a month-and-day line; the time
                // and weekday sizes go through applyTextSizes, while the month size is set
                // separately.
                WidgetInfo.DIGITALCLOCK_TYPE_2 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    // Sizes other than SMALL, MEDIUM and LARGE fall to the empty else and keep
                    // whatever text sizes the layout declares; the same holds in every branch
                    // below.
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            WidgetManager.apply {
                                // applyTextSizes takes base sizes paired with views, here 30 for
                                // tvTime and 16 for tvWeek. The month size comes from
                                // scaleByDensity and goes through the one-argument textSize
                                // setter, which TextView reads as sp.
                                applyTextSizes(30f, tvTime, 16f, tvWeek)
                                tvMonth.textSize = scaleByDensity(10f).toFloat()
                            }
                        }

                        WidgetSize.MEDIUM -> {
                            WidgetManager.apply {
                                applyTextSizes(40f, tvTime, 22f, tvWeek)
                                tvMonth.textSize = scaleByDensity(12f).toFloat()
                            }
                        }

                        WidgetSize.LARGE -> {
                            WidgetManager.apply {
                                applyTextSizes(70f, tvTime, 36f, tvWeek)
                                tvMonth.textSize = scaleByDensity(20f).toFloat()
                            }
                        }

                        else -> {}
                    }
                    // All three typefaces sit in one try with an empty catch: if loading the first
                    // family throws, the later views keep their layout fonts and no error is
                    // reported.
                    try {
                        tvWeek.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.NORMAL)
                        tvMonth.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.NORMAL)
                        // Only the time uses the font chosen in widgetInfo, drawn bold; the
                        // weekday and month lines always use the fixed family named above.
                        tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
                    } catch (e: Exception) {}
                    try {
                        // Color.parseColor accepts forms such as "#ff8800", "#80ff8800" or names
                        // like "red". Anything it rejects, or a null value, throws, and all three
                        // views fall back to white.
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)

                    }

                    // Text is written once from the current moment. When the device uses 24-hour
                    // time, 14:05 prints as "14:05". Otherwise the "hh:mm" pattern prints "02:05",
                    // with no AM/PM marker.
                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        // SimpleDateFormat built without a Locale uses the default one, so "MMMM
                        // d" gives a full local month name and day, e.g. "March 5", and "EEEE"
                        // below gives the full weekday name.
                        tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Same views as type 2 plus llTime, whose right padding changes with size; the
                // weekday and month lines use the "bebas" family.
                WidgetInfo.DIGITALCLOCK_TYPE_3 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    val llTime = rootView.findViewById<LinearLayout>(R.id.llTime)
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            // setPadding replaces all four paddings, so any left, top or bottom
                            // padding that llTime had in the layout is reset to 0. The right inset
                            // is 14 dp converted to pixels.
                            llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(14), 0)
                            WidgetManager.apply {
                                applyTextSizes(30f, tvTime, 16f, tvWeek)
                                tvMonth.textSize = scaleByDensity(12f).toFloat()
                            }
                        }

                        WidgetSize.MEDIUM -> {
                            // MEDIUM uses a wider right inset of 30 dp, while SMALL and LARGE both
                            // use 14 dp.
                            llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(30), 0)
                            WidgetManager.apply {
                                applyTextSizes(40f, tvTime, 18f, tvWeek)
                                tvMonth.textSize = scaleByDensity(14f).toFloat()
                            }
                        }

                        WidgetSize.LARGE -> {
                            llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(14), 0)
                            WidgetManager.apply {
                                applyTextSizes(70f, tvTime, 36f, tvWeek)
                                tvMonth.textSize = scaleByDensity(24f).toFloat()
                            }
                        }

                        else -> {}
                    }
                    try {
                        // As in type 2, a failure loading "bebas" also skips setting the chosen
                        // font on the time.
                        tvWeek.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
                        tvMonth.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
                        tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
                    } catch (e: Exception) {}
                    try {
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)
                    }

                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Here the roles are swapped: applyTextSizes sizes the weekday and month, and the
                // time size goes through scaleByDensity instead.
                WidgetInfo.DIGITALCLOCK_TYPE_4 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            WidgetManager.apply {
                                applyTextSizes(22f, tvWeek, 12f, tvMonth)
                                tvTime.textSize = scaleByDensity(28f).toFloat()
                            }
                            // Top padding pushes the time below the weekday and month: 54 dp for
                            // SMALL, 44 dp for MEDIUM and 100 dp for LARGE. The other three sides
                            // are reset to 0.
                            tvTime.setPadding(0, SystemUtils.dpToPxRounded(54), 0, 0)
                        }

                        WidgetSize.MEDIUM -> {
                            WidgetManager.apply {
                                applyTextSizes(30f, tvWeek, 16f, tvMonth)
                                tvTime.textSize = scaleByDensity(50f).toFloat()
                            }
                            tvTime.setPadding(0, SystemUtils.dpToPxRounded(44), 0, 0)
                        }

                        WidgetSize.LARGE -> {
                            WidgetManager.apply {
                                applyTextSizes(50f, tvWeek, 24f, tvMonth)
                                tvTime.textSize = scaleByDensity(70f).toFloat()
                            }
                            tvTime.setPadding(0, SystemUtils.dpToPxRounded(100), 0, 0)
                        }

                        else -> {}
                    }

                    // Only the weekday and time get typefaces in this style; tvMonth keeps the
                    // font from its layout.
                    try {
                        tvWeek.setTypeface(WidgetManager.loadTypeface("damion"), Typeface.NORMAL)
                        tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
                    } catch (e: Exception) {}
                    try {
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)
                    }
                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Same structure as type 4 without padding changes; the weekday and month go
                // through applyTextSizes, the time through scaleByDensity, and both date lines use
                // "comfortaa".
                WidgetInfo.DIGITALCLOCK_TYPE_5 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            WidgetManager.apply {
                                applyTextSizes(16f, tvWeek, 12f, tvMonth)
                                tvTime.textSize = scaleByDensity(24f).toFloat()
                            }
                        }

                        WidgetSize.MEDIUM -> {
                            WidgetManager.apply {
                                applyTextSizes(24f, tvWeek, 16f, tvMonth)
                                tvTime.textSize = scaleByDensity(30f).toFloat()
                            }
                        }

                        WidgetSize.LARGE -> {
                            WidgetManager.apply {
                                applyTextSizes(36f, tvWeek, 28f, tvMonth)
                                tvTime.textSize = scaleByDensity(50f).toFloat()
                            }
                        }

                        else -> {}
                    }

                    try {
                        tvWeek.setTypeface(WidgetManager.loadTypeface("comfortaa"), Typeface.NORMAL)
                        tvMonth.setTypeface(WidgetManager.loadTypeface("comfortaa"), Typeface.NORMAL)
                        tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
                    } catch (e: Exception) {}
                    try {
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)
                    }

                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Every view gets the same right-only padding: 10 dp for SMALL and LARGE, 15 dp
                // for MEDIUM. Setting it resets each view's other paddings to 0.
                WidgetInfo.DIGITALCLOCK_TYPE_6 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            WidgetManager.apply {
                                applyTextSizes(14f, tvWeek, 12f, tvMonth)
                                tvTime.textSize = scaleByDensity(24f).toFloat()
                            }
                            tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                            tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                            tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                        }

                        WidgetSize.MEDIUM -> {
                            WidgetManager.apply {
                                applyTextSizes(24f, tvWeek, 12f, tvMonth)
                                tvTime.textSize = scaleByDensity(30f).toFloat()
                            }
                            tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
                            tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
                            tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
                        }

                        WidgetSize.LARGE -> {
                            WidgetManager.apply {
                                applyTextSizes(28f, tvWeek, 20f, tvMonth)
                                tvTime.textSize = scaleByDensity(48f).toFloat()
                            }
                            tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                            tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                            tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                        }

                        else -> {}
                    }
                    // Weekday and month use the "notable" family; as above, one failing load skips
                    // the rest of this block.
                    try {
                        tvWeek.setTypeface(WidgetManager.loadTypeface("notable"), Typeface.NORMAL)
                        tvMonth.setTypeface(WidgetManager.loadTypeface("notable"), Typeface.NORMAL)
                        tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
                    } catch (e: Exception) {}
                    try {
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)
                    }

                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Unlike the other styles, sizes here are explicit pixel values from
                // SystemUtils.scaleToScreenWidthInt rather than from WidgetManager helpers.
                WidgetInfo.DIGITALCLOCK_TYPE_7 -> {
                    val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
                    val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
                    val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
                    when (widgetSize) {
                        WidgetSize.SMALL -> {
                            // COMPLEX_UNIT_PX makes each value a raw pixel size, so the user's
                            // system font-scale setting does not enlarge these views. Weekday and
                            // month always share a size: 16, 20 or 36 scaled, against 40, 50 or 82
                            // for the time.
                            tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(16).toFloat())
                            tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(16).toFloat())
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(40).toFloat())
                        }

                        WidgetSize.MEDIUM -> {
                            tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(20).toFloat())
                            tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(20).toFloat())
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(50).toFloat())
                        }

                        WidgetSize.LARGE -> {
                            tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(36).toFloat())
                            tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(36).toFloat())
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(82).toFloat())
                        }

                        else -> {}
                    }

                    // No typeface is set for this style, so all three views keep their layout
                    // fonts and widgetInfo.font has no effect.
                    try {
                        val color = Color.parseColor(widgetInfo.textColor)
                        tvTime.setTextColor(color)
                        tvWeek.setTextColor(color)
                        tvMonth.setTextColor(color)
                    } catch (e: Exception) {
                        val c = Color.parseColor("#ffffff")
                        tvTime.setTextColor(c)
                        tvWeek.setTextColor(c)
                        tvMonth.setTextColor(c)
                    }

                    try {
                        tvTime.text = SimpleDateFormat(
                            if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm",
                        ).format(Date())
                        // This style shows a numeric date, e.g. "03-05" for March 5, instead of
                        // the month name used elsewhere.
                        tvMonth.text = SimpleDateFormat("MM-dd").format(Date())
                        tvWeek.text = SimpleDateFormat("EEEE").format(Date())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                else -> {
                    // Every view type not matched above, including unknown ones, is styled by
                    // applyDefaultStyle; it pairs with the d_c_o layout from getAsyncLayoutId.
                    applyDefaultStyle(rootView, widgetSize, widgetInfo)
                }
            }
        }
    }

    /**
     * Lint is silenced for SimpleDateFormat without an explicit Locale, so the date and weekday
     * text follow the device default locale.
     */
    @SuppressLint("SimpleDateFormat")
    fun applyDefaultStyle(rootView: View, widgetSize: WidgetSize, widgetInfo: WidgetInfo) {
        // Like the branches above, this looks up tvWeek, tvMonth and tvTime by id, so whatever
        // layout rootView came from must contain those ids.
        val tvWeek = rootView.findViewById<TextClock>(R.id.tvWeek)
        val tvMonth = rootView.findViewById<TextClock>(R.id.tvMonth)
        val tvTime = rootView.findViewById<TextClock>(R.id.tvTime)
        when (widgetSize) {
            WidgetSize.SMALL -> {
                WidgetManager.apply {
                    // Default style sizes: time and weekday are 36/20 for SMALL, 70/28 for MEDIUM
                    // and 80/43 for LARGE, and the month is 12, 16 or 29 through scaleByDensity.
                    applyTextSizes(36f, tvTime, 20f, tvWeek)
                    tvMonth.textSize = scaleByDensity(12f).toFloat()
                }
            }

            WidgetSize.MEDIUM -> {
                WidgetManager.apply {
                    applyTextSizes(70f, tvTime, 28f, tvWeek)
                    tvMonth.textSize = scaleByDensity(16f).toFloat()
                }
            }

            WidgetSize.LARGE -> {
                WidgetManager.apply {
                    applyTextSizes(80f, tvTime, 43f, tvWeek)
                    tvMonth.textSize = scaleByDensity(29f).toFloat()
                }
            }

            else -> {}
        }
        try {
            // Only the weekday gets the fixed "dm" family; tvMonth keeps its layout font, and a
            // failure here also leaves the time without the chosen bold font.
            tvWeek.setTypeface(WidgetManager.loadTypeface("dm"), Typeface.NORMAL)
            tvTime.setTypeface(WidgetManager.loadTypeface(widgetInfo.font), Typeface.BOLD)
        } catch (e: Exception) {}
        try {
            val color = Color.parseColor(widgetInfo.textColor)
            tvTime.setTextColor(color)
            tvWeek.setTextColor(color)
            tvMonth.setTextColor(color)
        } catch (e: Exception) {
            // An unparsable or null textColor makes every view white rather than leaving mixed
            // colours.
            val c = Color.parseColor("#ffffff")
            tvTime.setTextColor(c)
            tvWeek.setTextColor(c)
            tvMonth.setTextColor(c)
        }

        try {
            // Same 12- or 24-hour choice as the typed branches, so 14:05 shows as "02:05" when
            // 24-hour time is off.
            tvTime.text = SimpleDateFormat(
                if (DateFormat.is24HourFormat(tvTime.context)) "HH:mm" else "hh:mm"
            ).format(Date())
            tvMonth.text = SimpleDateFormat("MMMM d").format(Date())
            tvWeek.text = SimpleDateFormat("EEEE").format(Date())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the background only for TYPE_7 and passes every other type unchanged to the base
     * implementation.
     */
    override suspend fun drawBgView(
        remoteViews: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize,
        context: Context,
        widgetId: Int,
        url: String,
        rootView: View?,
        appWidgetManager: AppWidgetManager
    ) {
        // Only view type 56 loads its background bitmap here; the others use the shared drawing
        if (widgetInfo.getViewType() == WidgetInfo.DIGITALCLOCK_TYPE_7) {
            try {
                // The pair's first value is passed to Glide as the target width and the second as
                // the height, so the bitmap is requested at the widget's own dimensions.
                val pair = WidgetManager.getWidgetDimensions(widgetSize)
                // Glide's submit().get() blocks until the image is decoded, so it runs on
                // Dispatchers.IO. skipMemoryCache(true) makes Glide bypass its memory cache for
                // this load.
                val bgBitmap = withContext(Dispatchers.IO) {
                    // Any load failure falls into the empty catch, whose value is Unit; that is
                    // why bgBitmap is typed as Any and must be checked below.
                    try {
                        Glide
                            .with(context)
                            .asBitmap()
                            .load(url)
                            .skipMemoryCache(true)
                            .submit(pair.first, pair.second)
                            .get()
                    } catch (_: Exception) {
                    }
                }
                // Only a real Bitmap reaches drawBgBitmap; on a failed load nothing is drawn and
                // no error is reported.
                if (bgBitmap is Bitmap) {
                    // drawBgBitmap is called on Dispatchers.Main with the same pair used for the
                    // load, so the drawing uses the size the bitmap was requested at.
                    withContext(Dispatchers.Main) {
                        drawBgBitmap(
                            bgBitmap,
                            rootView,
                            remoteViews,
                            pair,
                            context,
                            widgetId,
                            widgetSize,
                            appWidgetManager
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions from getWidgetDimensions or drawBgBitmap end here and are only
                // printed, so the widget keeps its previous background.
                e.printStackTrace()
            }
        } else {
            // Every type other than TYPE_7 uses the base class's background handling with all
            // arguments passed through unchanged.
            super.drawBgView(
                remoteViews,
                widgetInfo,
                widgetSize,
                context,
                widgetId,
                url,
                rootView,
                appWidgetManager
            )
        }
    }

    /**
     * The body is empty, so calls to this override do nothing, and null context or widgetInfo
     * values are never dereferenced.
     */
    override fun onWidgetUpdate(
        context: Context?,
        size: WidgetSize,
        widgetInfo: WidgetInfo?
    ) {
    }

}
