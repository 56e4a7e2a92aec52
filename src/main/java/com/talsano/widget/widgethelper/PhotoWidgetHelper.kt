/*
 * Draws a photo widget and its optional caption, frame, area and date labels. drawBgView styles
 * the caption from the widget info. Without a frame it falls back to the base drawing. With a
 * frame it scales the background, loads the photo and the size-matched frame image in parallel
 * with Glide, and passes both to drawBgBitmap on the main thread. onPhotoChanged fills the area
 * and date labels from the photo's EXIF data. Those results are cached per URL in a shared
 * concurrent map that getPhotoInfo fills and that removePhotoInfo and onWidgetUpdate clear.
 */
package com.talsano.widget.widgethelper

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.media.ExifInterface
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.RoundedCornerTransform
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * updateWidgetAsync is left empty here, so all drawing goes through drawBgView and onPhotoChanged.
 */
class PhotoWidgetHelper : BaseWidgetHelper() {
    override suspend fun drawBgView(
        views: RemoteViews,
        info: WidgetInfo,
        size: WidgetSize,
        context: Context,
        widgetId: Int,
        url: String,
        layout: View?,
        appWidgetManager: AppWidgetManager
    ) {
        val photoFrame = info.photoFrame
        // text view
        val showText = !TextUtils.isEmpty(info.text)
        // The caption is styled only when a layout view exists; a null or empty text hides it.
        layout?.findViewById<TextView>(R.id.tvText)?.let { textView ->
            if (showText) {
                textView.text = info.text
                try {
                    // Color.parseColor throws on a malformed or missing color string, and the
                    // catch then falls back to white.
                    textView.setTextColor(Color.parseColor(info.textColor))
                } catch (e: Exception) {
                    textView.setTextColor(Color.parseColor("#ffffff"))
                }
                textView.gravity = info.textGravity
                // The line count comes from the text size and the widget size, so larger widgets
                // can fit more caption lines.
                textView.setLines(WidgetManager.getCellCount(info.textSize, size))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidth(info.textSize))
                // If the font cannot be loaded, the exception is swallowed and the view keeps its
                // current typeface.
                try {
                    val typeface = WidgetManager.loadTypeface(info.font)
                    textView.setTypeface(typeface, Typeface.NORMAL)
                } catch (e: Exception) {
                }
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
            }
        }

        // no photo frame
        if (photoFrame == null) {
            // The frame bitmap is cleared and the background scale reset to 1, so a layout drawn
            // earlier with a frame does not keep that frame's image or scaling.
            val ivBg = layout?.findViewById<ImageView>(R.id.ivBg)
            try {
                layout?.findViewById<ImageView>(R.id.ivFrame)?.setImageBitmap(null)
            } catch (e: Exception) {
            }
            ivBg?.scaleX = 1f
            ivBg?.scaleY = 1f
            // The early return keeps the base drawing from being followed by the frame logic
            // below.
            super.drawBgView(views, info, size, context, widgetId, url, layout, appWidgetManager)
            return
        }

        // has photo frame
        val frameViews = createRemoteViews(context, info, size)
        val dim = WidgetManager.getWidgetDimensions(size)
        val ivFrame = layout?.findViewById<ImageView>(R.id.ivFrame)
        val ivBg = layout?.findViewById<ImageView>(R.id.ivBg)

        // scale bg
        val scale = WidgetManager.getScaleFactors(size, photoFrame.scale)
        ivBg?.scaleX = scale.first
        ivBg?.scaleY = scale.second
        // Each widget size has its own frame image, so the frame matches the requested dimensions.
        val fUrl = when (size) {
            WidgetSize.SMALL -> {
                photoFrame.imgS
            }

            WidgetSize.MEDIUM -> {
                photoFrame.imgM
            }

            WidgetSize.LARGE -> {
                photoFrame.imgL
            }
        }
        // hide area and date
        layout?.findViewById<TextView>(R.id.tvArea)?.visibility = View.GONE
        layout?.findViewById<TextView>(R.id.tvDate)?.visibility = View.GONE

        // The loads run on a shared scope, so drawBgView returns before any bitmap is ready, and
        // the widget updates later from drawBgBitmap.
        AppDispatchers.scope.launch {
            try {
                // Each async catches its own failure and yields Unit instead of throwing, so one
                // failed load cannot cancel the other or the launching job.
                val deferredBg = async(Dispatchers.IO) {
                    try {
                        // The photo gets 15dp rounded corners, skips Glide's memory cache and is
                        // decoded at the widget's dimensions; get() blocks the IO thread until the
                        // load finishes.
                        return@async Glide.with(context).asBitmap()
                            .load(url)
                            .transform(RoundedCornerTransform(SystemUtils.dpToPxFloat(15)))
                            .skipMemoryCache(true)
                            .submit(dim.first, dim.second).get()
                    } catch (e: Exception) {
                        return@async Unit
                    }
                }
                val deferredFrame = async(Dispatchers.IO) {
                    try {
                        return@async Glide.with(context).asBitmap()
                            .load(fUrl)
                            .transform(RoundedCornerTransform(SystemUtils.dpToPxFloat(15), false))
                            .skipMemoryCache(true)
                            .submit(dim.first, dim.second).get()
                    } catch (e: Exception) {
                        return@async Unit
                    }
                }
                val bitmap = deferredBg.await()
                val bitmapF = deferredFrame.await()
                // If either load yielded Unit, nothing is drawn and the widget keeps what it
                // showed before.
                if (bitmap is Bitmap && bitmapF is Bitmap) {
                    // View changes and the widget push happen on the main thread.
                    withContext(Dispatchers.Main) {
                        ivFrame?.setImageBitmap(bitmapF)
                        drawBgBitmap(
                            bitmap,
                            layout,
                            frameViews,
                            dim,
                            context,
                            widgetId,
                            size,
                            appWidgetManager
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * The map is created on first use and maps an image URL to its EXIF DateTime and geocoded
         * admin area.
         */
        private val photoInfoMap = lazy {
            ConcurrentHashMap<String, Pair<String?, String?>>()
        }

        fun getPhotoInfoMap(): ConcurrentHashMap<String, Pair<String?, String?>> {
            return photoInfoMap.value
        }

        /**
         * A cached entry is returned directly. Otherwise EXIF is read and Geocoder is called
         * synchronously, so callers should not be on the main thread. If the EXIF read fails, the
         * result is null and nothing is cached, so the next call tries again.
         */
        fun getPhotoInfo(url: String): Pair<String?, String?>? {
            getPhotoInfoMap().get(url)?.let {
                return it
            }
            try {
                val exif = ExifInterface(url)
                val time = exif.getAttribute("DateTime")
                val lat = exif.getAttribute("GPSLatitude")
                val lon = exif.getAttribute("GPSLongitude")
                val latRef = exif.getAttribute("GPSLatitudeRef")
                val lonRef = exif.getAttribute("GPSLongitudeRef")
                var address: String? = null
                // An area is looked up only when all four GPS tags are present.
                if (lat != null && lon != null && latRef != null && lonRef != null) {
                    val latitude = parseGpsCoordinate(lat, latRef)
                    val longitude = parseGpsCoordinate(lon, lonRef)
                    try {
                        val gc = Geocoder(ShortCutApplication.holder.application, Locale.getDefault())
                        val addresses: MutableList<Address>? = gc.getFromLocation(
                            latitude.toDouble(),
                            longitude.toDouble(), 1
                        )
                        if (addresses != null && addresses.size > 0) {
                            // Only the first result's adminArea, the state or province level, is
                            // kept.
                            address = addresses[0].adminArea
                        }
                    } catch (e: Exception) {
                    }
                }
                val timeAdd = Pair(time, address)
                // The pair is cached even when both values are null, so photos without metadata
                // are not read again.
                getPhotoInfoMap()[url] = timeAdd
                return timeAdd
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * The EXIF rational triple "deg/1,min/1,sec/100" is parsed. For example,
         * "40/1,26/1,4614/100" with ref "N" gives 40 + 26/60 + 46.14/3600 ≈ 40.4462, and "S" or
         * "W" makes it negative. Any malformed part returns 0f.
         */
        fun parseGpsCoordinate(value: String, ref: String): Float {
            try {
                val parts = value.split(",")
                val degrees = parts[0].split("/")[0].trim { it <= ' ' }.toDouble() / parts[0].split("/")[1].trim { it <= ' ' }.toDouble()
                val minutes = parts[1].split("/")[0].trim { it <= ' ' }.toDouble() / parts[1].split("/")[1].trim { it <= ' ' }.toDouble()
                val seconds = parts[2].split("/")[0].trim { it <= ' ' }.toDouble() / parts[2].split("/")[1].trim { it <= ' ' }.toDouble()
                var coord = degrees + (minutes / 60.0) + (seconds / 3600.0)
                if ("S" == ref || "W" == ref) {
                    coord = -coord
                }
                return coord.toFloat()
            } catch (e: Exception) {
                return 0f
            }
        }

        /**
         * The flag counts as on only when the remote value is exactly "1"; when it is missing, it
         * defaults to "0".
         */
        fun isLocalShowEnabled(): Boolean {
            return "1" == RemoteConfigRepository.getString("photo_local_show", "0")
        }

        /**
         * Cache entries are evicted only while the flag is on, since the cache is filled only in
         * that case.
         */
        fun removePhotoInfo(img: String) {
            if (isLocalShowEnabled()) {
                getPhotoInfoMap().remove(img)
            }
        }
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onPhotoChanged(
        context: Context,
        info: WidgetInfo,
        layout: View?,
        url: String?,
        position: Int,
        size: WidgetSize,
        views: RemoteViews
    ) {
        // The local var lets a missing URL fall back to the widget's photo at the given position.
        var url = url
        val tvArea = layout?.findViewById<TextView>(R.id.tvArea)
        val tvDate = layout?.findViewById<TextView>(R.id.tvDate)
        // The labels are hidden when the remote flag is off, when a caption is set, or when a
        // frame is used, because those cases leave no room for them.
        if (!isLocalShowEnabled() || !(TextUtils.isEmpty(info.text)) || info.photoFrame != null) {
            tvArea?.visibility = View.GONE
            tvDate?.visibility = View.GONE
            return
        }
        if (TextUtils.isEmpty(url)) {
            url = if (info.photos?.first.isNullOrEmpty()) null else info.photos?.first?.get(position)
        }
        // Label sizes scale with the widget size (area 20, 25 or 30; date 12, 15 or 18) and then
        // with screen width.
        when (size) {
            WidgetSize.SMALL -> {
                tvArea?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(20))
                tvDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(12))
            }

            WidgetSize.MEDIUM -> {
                tvArea?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(25))
                tvDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(15))
            }

            WidgetSize.LARGE -> {
                tvArea?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(30))
                tvDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidthInt(18))
            }
        }
        // Only URLs containing "photo" are looked up for EXIF data; any other URL hides both
        // labels.
        if (url == null || TextUtils.isEmpty(url) || !url.contains("photo")) {
            tvArea?.visibility = View.GONE
            tvDate?.visibility = View.GONE
            return
        }
        // This local info shadows the widget info and holds the (DateTime, area) pair or null.
        val info = getPhotoInfo(url)

        try {
            if (!TextUtils.isEmpty(info?.second)) {
                tvArea?.text = info?.second
                tvArea?.visibility = View.VISIBLE
            } else {
                tvArea?.visibility = View.GONE
            }
            if (TextUtils.isEmpty(info?.first)) {
                tvDate?.visibility = View.GONE
            } else {
                // The EXIF DateTime is parsed and rewritten as day/month/year. The pattern's hour
                // field follows the device's 24-hour setting.
                val formatter = SimpleDateFormat(
                    if (DateFormat.is24HourFormat(context))
                        "yyyy:MM:dd HH:mm:ss"
                    else "yyyy:MM:dd hh:mm:ss"
                )
                // A parse failure lands in the empty catch, so the area text may already be set
                // while the date view keeps its earlier state.
                val value = formatter.parse(info?.first)
                val localFormatter = SimpleDateFormat("dd/MM/yyyy")
                tvDate?.text = localFormatter.format(value)
                tvDate?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Every widget info and size uses the same inflated layout.
     */
    override fun getAsyncLayoutId(info: WidgetInfo, size: WidgetSize): Int {
        return R.layout.pt
    }

    /**
     * Every widget uses the same RemoteViews layout, whatever its size or info.
     */
    override fun createRemoteViews(context: Context, info: WidgetInfo, size: WidgetSize): RemoteViews {
        return RemoteViews(context.packageName, R.layout.w_a_c)
    }

    override suspend fun updateWidgetAsync(
        context: Context,
        views: RemoteViews,
        info: WidgetInfo,
        widgetId: Int,
        size: WidgetSize,
        layout: View?,
        appWidgetManager: AppWidgetManager
    ) {
        // nothing
    }

    /**
     * All cached EXIF entries for this widget's photos are cleared, so the next onPhotoChanged
     * reads them again. A null info or photo list does nothing.
     */
    override fun onWidgetUpdate(
        context: Context?,
        size: WidgetSize,
        info: WidgetInfo?
    ) {
        info?.photos?.first?.forEach {
            getPhotoInfoMap().remove(it)
        }
    }

}
