/*
 * Renders weather widgets into an inflated view tree and then arranges a broadcast at the top of
 * the next hour. getAsyncLayoutId picks the layout for a view type and size. updateWidgetAsync
 * fills that layout from weatherRepository.loadWeather(): WEATHER_TYPE_2 takes a styled path, and
 * every other type goes through bindStandardView. It then re-arms an alarm that targets
 * WidgetReceiver. drawBgView does its own Glide background load only for WEATHER_TYPE_2. The
 * weatherAlarmIntent field is state shared by updateWidgetAsync, cancelWeatherAlarm and
 * onWidgetUpdate, and it holds at most one pending broadcast per helper.
 */
package com.talsano.widget.widgethelper

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.app.AlarmManagerCompat

import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WeatherRepository
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.TemperatureData
import com.talsano.widget.model.WeatherBean
import com.talsano.widget.model.WeatherDay
import com.talsano.widget.model.WeatherHour
import com.talsano.widget.model.WeatherIcon
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import com.magicwidget.themepack.iconchanger.allfree.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads both the cached forecast and the two icon-code maps from weatherRepository, so every
 * binding method here depends on that one object.
 */
class WeatherHelper(
    private val weatherRepository: WeatherRepository) : BaseWidgetHelper() {
    override suspend fun drawBgView(
        rv: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize,
        context: Context,
        appWidgetId: Int,
        url: String,
        view: View?,
        appWidgetManager: AppWidgetManager
    ) {
        // Every view type except WEATHER_TYPE_2 hands the whole background job to BaseWidgetHelper
        // and skips the custom loading below.
        if (widgetInfo.getViewType() != WidgetInfo.WEATHER_TYPE_2) {
            super.drawBgView(rv, widgetInfo, widgetSize, context, appWidgetId, url, view, appWidgetManager)
            return
        }
        try {
            // The returned pair is used twice: as the width and height Glide decodes to, and again
            // when passed on to drawBgBitmap.
            val pair = WidgetManager.getWidgetDimensions(widgetSize)
            // Glide's submit().get() blocks, so it runs on Dispatchers.IO. A failed load makes the
            // block yield Unit instead of throwing, so the result is typed Any, and the `is
            // Bitmap` check below is what separates success from failure.
            val bgBitmap = withContext(Dispatchers.IO) {
                try {
                    com.bumptech.glide.Glide.with(context).asBitmap().load(url).skipMemoryCache(true)
                        .submit(pair.first, pair.second).get()
                } catch (e: Exception) {
                    Unit
                }
            }
            if (bgBitmap is Bitmap) {
                // The bitmap is drawn on the main thread because it touches the view passed in
                // along with the RemoteViews.
                withContext(Dispatchers.Main) {
                    drawBgBitmap(bgBitmap,view,rv,pair,context,appWidgetId,widgetSize,appWidgetManager)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun updateWidgetAsync(
        context: Context,
        appWidgetView: RemoteViews,
        widgetInfo: WidgetInfo,
        appWidgetId: Int,
        widgetSize: WidgetSize,
        view: View?,
        appWidgetManager: AppWidgetManager
    ) {

        // Without an inflated view the method returns before the alarm code, so no refresh
        // broadcast is scheduled either.
        view ?: return
        when (widgetInfo.getViewType()) {
            WidgetInfo.WEATHER_TYPE_2 ->{
                val tvTemperature = view.findViewById<TextView>(R.id.tvTemperature)
                val tvHL = view.findViewById<TextView>(R.id.tvHL)
                val tvWeather = view.findViewById<TextView>(R.id.tvWeather)
                val ivWeatherIcon = view.findViewById<ImageView>(R.id.ivWeatherIcon)
                val scaleCache = widgetSize
                // setTextSize unit 0 is TypedValue.COMPLEX_UNIT_PX, so each size is a pixel value
                // scaled to screen width. SMALL only resizes the temperature, because the high/low
                // and phrase views are filled only for MEDIUM and LARGE.
                when (scaleCache) {
                    WidgetSize.SMALL -> {
                        tvTemperature.setTextSize(0, SystemUtils.scaleToScreenWidthInt(28))
                    }
                    WidgetSize.MEDIUM -> {
                        tvTemperature.setTextSize(0, SystemUtils.scaleToScreenWidthInt(28))
                        tvHL.setTextSize(0, SystemUtils.scaleToScreenWidthInt(9))
                        tvWeather.setTextSize(0, SystemUtils.scaleToScreenWidthInt(9))

                    }
                    WidgetSize.LARGE -> {
                        tvTemperature.setTextSize(0, SystemUtils.scaleToScreenWidthInt(36))
                        tvHL.setTextSize(0, SystemUtils.scaleToScreenWidthInt(12))
                        tvWeather.setTextSize(0, SystemUtils.scaleToScreenWidthInt(12))
                    }
                    else -> {}
                }
                val load: WeatherBean? = weatherRepository.loadWeather()
                // Binding needs at least one day and one hour. Index 0 of each list is treated as
                // today and the current hour. With an empty forecast the views keep their inflated
                // defaults.
                if (load != null && !load.day.isNullOrEmpty() && !load.hour.isNullOrEmpty()) {
                    val today: WeatherDay? = load.day.get(0)
                    val currentHour: WeatherHour? = load.hour.get(0)
                    val todayIcon: WeatherIcon? = today?.day
                    val minimum: TemperatureData? = today?.temperature?.getMinimum()
                    val maximum: TemperatureData? = today?.temperature?.getMaximum()
                    val value: TemperatureData? = currentHour?.temperature
                    // The current-hour value is combined with today's minimum unit, for example 21
                    // and "C" give "21°C".
                    tvTemperature.setText(value?.getValue().toString() + "°" + minimum?.getUnit())
                    todayIcon?.WeatherIcon?.let { setStyledWeatherIcon(ivWeatherIcon, it) }
                    if (scaleCache == WidgetSize.MEDIUM || scaleCache == WidgetSize.LARGE) {
                        tvWeather.setText(todayIcon?.IconPhrase)
                        // For example, a maximum of 25 and a minimum of 18 render as "H:25°
                        // L:18°".
                        tvHL.setText(
                            "H:" +
                                    maximum?.getValue() + "° L:" + minimum?.getValue() + '°'
                        )
                        bindHourlyForecast(view, load.hour, widgetInfo)
                    }
                    if (widgetSize == WidgetSize.LARGE) {
                        val day: List<WeatherDay> = load.day
                        val linearLayout = view.findViewById<LinearLayout>(R.id.llDay)
                        // Shows the three days after today. An index beyond the list throws and
                        // the empty catch skips it, so a forecast of two days yields one row.
                        for (i in 1..3) {
                            try {
                                val vd2 = day[i]
                                val inflate = LayoutInflater.from(view.getContext())
                                    .inflate(R.layout.i_w_d_t, null as ViewGroup?, false)
                                val tvDate = inflate.findViewById<TextView>(R.id.tvDate)
                                val vicon = inflate.findViewById<ImageView>(R.id.ivWeather)
                                val tvMax = inflate.findViewById<TextView>(R.id.tvMax)
                                val tvMin = inflate.findViewById<TextView>(R.id.tvMin)
                                val day2: WeatherIcon? = vd2.day
                                day2?.WeatherIcon?.let { setStyledWeatherIcon(vicon, it) }
                                val minimum2: TemperatureData? = vd2.temperature?.getMinimum()
                                val maximum2: TemperatureData? = vd2.temperature?.getMaximum()
                                tvMax.text = "${maximum2?.getValue()}°"
                                tvMin.text = "${minimum2?.getValue()}°"
                                val epochDate = vd2.epochDate
                                // epochDate is in seconds, and multiplying by 1000 gives the
                                // milliseconds that Date expects.
                                tvDate.text = this.formatDayName(Date(epochDate * 1000))
                                tvMax.setTextSize(0, SystemUtils.scaleToScreenWidthInt(12))
                                tvMin.setTextSize(0, SystemUtils.scaleToScreenWidthInt(12))
                                tvDate.setTextSize(0, SystemUtils.scaleToScreenWidthInt(12))
                                linearLayout.addView(
                                    inflate,
                                    LinearLayout.LayoutParams(0, -2, 1.0f)
                                )
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
            else->{
                bindStandardView(view, widgetSize, widgetInfo)
            }
        }

        // With an existing intent, its alarm is cancelled and the field cleared before a new
        // intent is built. With none, the new intent is built first and then cancelled with
        // isReset false. That removes any alarm already registered under an equivalent
        // PendingIntent and keeps the field for scheduling.
        val hadAlarmIntent = weatherAlarmIntent != null
        if (hadAlarmIntent) {
            cancelWeatherAlarm(context, true)
        }
        val intent = Intent(
            context,
            WidgetReceiver::class.java
        )
        intent.action = "android.iconchanger.widget.action.ACTION_WEATHER_UPDATE"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Extras are not part of PendingIntent matching, so the request code appWidgetId is what
        // keeps one broadcast per widget. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // match.
        intent.putExtra("appWidgetId", appWidgetId)
        intent.putExtra("widgetSize", widgetSize.ordinal)
        // FLAG_IMMUTABLE is added only from API 23, the first level that defines it.
        weatherAlarmIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        )
        if (!hadAlarmIntent) {
            cancelWeatherAlarm(context, false)
        }
        // If no AlarmManager is available, the new intent stays stored but nothing is scheduled.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val instance = Calendar.getInstance()
            val currentTimeMillis = System.currentTimeMillis()
            instance.timeInMillis = currentTimeMillis
            // Computes the minutes until the next full hour. At 10:37 the "mm" text is "37", so
            // time is 23 and the alarm lands at 11:00 plus the current seconds. At minute 00 it
            // waits a full 60. If parsing fails, 60 is kept.
            var time = 60
            try {
                val format = SimpleDateFormat("mm").format(Date(currentTimeMillis))
                time = 60 - Integer.parseInt(format)
            } catch (e: Exception) {
            }
            instance.add(Calendar.MINUTE, time)
            val pendingIntent = weatherAlarmIntent
            if (pendingIntent != null) {
                try {
                    // Uses an RTC_WAKEUP alarm, which can fire during Doze, on the wall-clock time
                    // computed above.
                    AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, instance.timeInMillis, pendingIntent)
                } catch (e: Exception) {
                    // Without the exact-alarm permission (Android 12+), an inexact alarm instead.
                    try { AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, instance.timeInMillis, pendingIntent) } catch (_: Exception) {}
                }
            }
        }

    }


    /**
     * Does nothing when either context or the stored intent is null, and ignores errors while
     * cancelling. isReset true drops the intent so the next update builds a new one. false keeps
     * it so it can be re-armed.
     */
    fun cancelWeatherAlarm(context: Context?, isReset: Boolean) {
        if (context == null || weatherAlarmIntent == null) {
            return
        }
        try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(weatherAlarmIntent)
        } catch (e: Exception) {
        }
        if (isReset) {
            weatherAlarmIntent = null
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and maps to weekNames indices 0 to 6.
     * For example, Wednesday is 4, giving index 3 and R.string.wednesday. The range guard returns
     * "" for anything else.
     */
    fun formatDayName(date: Date?): String {
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        val i = calendar[Calendar.DAY_OF_WEEK]
        if (1 > i || i >= 8) {
            return ""
        }
        return weekNames.value.get(i - 1)
    }


    companion object {
        /**
         * The lazy delegate reads the seven strings from the application once, on first use, and
         * reuses the list afterwards.
         */
        val weekNames: Lazy<List<String>> = lazy {
            arrayOf(
                ShortCutApplication.holder.application.getString(R.string.sunday),
                ShortCutApplication.holder.application.getString(R.string.monday),
                ShortCutApplication.holder.application.getString(R.string.tuesday),
                ShortCutApplication.holder.application.getString(R.string.wednesday),
                ShortCutApplication.holder.application.getString(R.string.thursday),
                ShortCutApplication.holder.application.getString(R.string.friday),
                ShortCutApplication.holder.application.getString(R.string.saturday)
            ).toList()
        }
    }

    /**
     * Holds the intent of this helper's widget; each widget id has its own helper.
     */
    var weatherAlarmIntent: PendingIntent? = null


    /**
     * Adds one row for every entry in hourList, with no cap, to whatever llHour already holds.
     * WEATHER_TYPE_2 uses the i_w_h_t row layout with styled icons and smaller text. Every other
     * type uses i_w_h with the plain icon map.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun bindHourlyForecast(rootView: View, hourList: List<WeatherHour>, widgetInfo: WidgetInfo) {
        val llHour = rootView.findViewById<LinearLayout>(R.id.llHour)

        for (hItem in hourList) {
            val viewType = widgetInfo.getViewType()
            val layoutResId = if (viewType == WidgetInfo.WEATHER_TYPE_2) R.layout.i_w_h_t else R.layout.i_w_h
            val itemView = LayoutInflater.from(rootView.context).inflate(layoutResId, null, false)

            val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
            val ivWeather = itemView.findViewById<ImageView>(R.id.ivWeather)
            val tvDegree = itemView.findViewById<TextView>(R.id.tvDegree)

            // ✅ Format giờ
            val is24Hour =
                DateFormat.is24HourFormat(tvTime.context)  // Xác định định dạng 24h hay 12h
            // The 12-hour pattern has no AM/PM marker, so 14:05 shows as "02:05" when the device
            // is not set to 24-hour format.
            val pattern = if (is24Hour) "HH:mm" else "hh:mm"  // Chọn pattern hiển thị
            val sdf = SimpleDateFormat(pattern)               // Tạo SimpleDateFormat
            // epochDateTime is in seconds. SimpleDateFormat renders it in the device's default
            // time zone.
            val hourText = sdf.format(Date(hItem.epochDateTime * 1000L))
            tvTime.text = hourText
            tvDegree.text = hItem.temperature?.getValue().toString() + '°'

            // ✅ Thiết lập icon + size theo loại widget
            if (viewType == WidgetInfo.WEATHER_TYPE_2) {
                tvTime.setTextSize(0, SystemUtils.scaleToScreenWidthInt(8))
                tvDegree.setTextSize(0, SystemUtils.scaleToScreenWidthInt(10))
                setStyledWeatherIcon(ivWeather, hItem.weatherIcon)
            } else {
                tvTime.setTextSize(0, SystemUtils.scaleToScreenWidthInt(10))
                tvDegree.setTextSize(0, SystemUtils.scaleToScreenWidthInt(13))
                setWeatherIcon(ivWeather, hItem.weatherIcon)
            }


            // ✅ Add view
            llHour.addView(itemView, LinearLayout.LayoutParams(0, -2, 1.0f))
        }
    }


    /**
     * Looks up the icon code in weatherIconMap and sets the mapped drawable id. An unknown code
     * leaves the image unchanged, and any exception is swallowed.
     */
    fun setWeatherIcon(ivWeather: ImageView?, weatherIcon: Int) {
        try {
            val num = weatherRepository.weatherIconMap.get(weatherIcon)
            if (num != null) {
                ivWeather?.setImageResource(num.toInt())
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Works the same as setWeatherIcon but reads styledWeatherIconMap. The WEATHER_TYPE_2 bindings
     * use it for today, the following days and the hourly rows.
     */
    fun setStyledWeatherIcon(ivWeather: ImageView?, weatherIcon: Int) {
        try {
            val num = weatherRepository.styledWeatherIconMap.get(weatherIcon)
            if (num != null) {
                ivWeather?.setImageResource(num.toInt())
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Only WEATHER_TYPE_2 gets its own set of three layouts. WEATHER_TYPE_1 and any unlisted type
     * resolve to the same layouts, chosen only by size.
     */
    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        val viewType = widgetInfo.getViewType()

        when (viewType) {
            WidgetInfo.WEATHER_TYPE_1 -> {
                return when (widgetSize) {
                    WidgetSize.SMALL -> {
                        R.layout.w_s_o
                    }

                    WidgetSize.MEDIUM -> {
                        R.layout.w_m_o
                    }

                    WidgetSize.LARGE -> {
                        R.layout.w_l_o
                    }
                }
            }

            WidgetInfo.WEATHER_TYPE_2 -> {
                return when (widgetSize) {
                    WidgetSize.SMALL -> {
                        R.layout.w_s_t
                    }

                    WidgetSize.MEDIUM -> {
                        R.layout.w_m_t
                    }

                    WidgetSize.LARGE -> {
                        R.layout.w_l_t
                    }
                }
            }
            else -> {
                return when (widgetSize) {
                    WidgetSize.SMALL -> {
                        R.layout.w_s_o
                    }

                    WidgetSize.MEDIUM -> {
                        R.layout.w_m_o
                    }

                    WidgetSize.LARGE -> {
                        R.layout.w_l_o
                    }
                }
            }
        }
    }

    /**
     * Returns the same w_a_c container whatever the widget info or size.
     */
    override fun createRemoteViews(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize
    ): RemoteViews {
        return RemoteViews(
            context.packageName,
            R.layout.w_a_c
        )
    }

    /**
     * Cancels the pending refresh and clears the stored intent, so the next updateWidgetAsync
     * schedules from a clean state.
     */
    override fun onWidgetUpdate(context: Context?, widgetSize: WidgetSize, widgetInfo: WidgetInfo?) {
        cancelWeatherAlarm(context,isReset = true)
    }
    @SuppressLint("SetTextI18n")
    fun bindStandardView(rootView: View, widgetSize: WidgetSize, widgetInfo: WidgetInfo) {
        val tvCity = rootView.findViewById<TextView>(R.id.tvCity)
        val tvTemperature = rootView.findViewById<TextView>(R.id.tvTemperature)
        val tvUnit = rootView.findViewById<TextView>(R.id.tvUnit)
        val tvHL = rootView.findViewById<TextView>(R.id.tvHL)
        val tvWeather = rootView.findViewById<TextView>(R.id.tvWeather)
        val ivWeatherIcon = rootView.findViewById<ImageView>(R.id.ivWeatherIcon)

        // SMALL and LARGE use a temperature size of 45 and MEDIUM uses 40. Any other size yields
        // null, which skips all four size settings below.
        val tempSize = when (widgetSize) {
            WidgetSize.SMALL, WidgetSize.LARGE -> {
                tvCity.setTextSize(0, SystemUtils.scaleToScreenWidthInt(18))
                45
            }
            WidgetSize.MEDIUM -> {
                tvCity.setTextSize(0, SystemUtils.scaleToScreenWidthInt(18))
                40
            }
            else -> null
        }

        tempSize?.let {
            tvTemperature.setTextSize(0, SystemUtils.scaleToScreenWidthInt(it))
            tvUnit.setTextSize(0, SystemUtils.scaleToScreenWidthInt(20))
            tvHL.setTextSize(0, SystemUtils.scaleToScreenWidthInt(14))
            tvWeather.setTextSize(0, SystemUtils.scaleToScreenWidthInt(14))
        }

        val load = weatherRepository.loadWeather()
        if (load != null && !load.day.isNullOrEmpty() && !load.hour.isNullOrEmpty()) {
            val vd = load.day.get(0)
            val vh = load.hour.get(0)
            val day = vd?.day
            val minimum = vd?.temperature?.getMinimum()
            val maximum = vd?.temperature?.getMaximum()

            tvWeather.text = day?.IconPhrase
            tvHL.text = "H:${maximum?.getValue()}° L:${minimum?.getValue()}°"

            // TextUtils.isEmpty is true for both null and "", so either case falls back to
            // params.countryName.
            val country = if (TextUtils.isEmpty(load.countryName)) load.params?.countryName else load.countryName
            tvCity.text = country
            // The unit appears in its own view with the degree sign first, for example "°C", while
            // tvTemperature holds only the number.
            tvUnit.text = "°${minimum?.getUnit()}"
            tvTemperature.text = vh?.temperature?.getValue().toString()

            day?.WeatherIcon?.let { setWeatherIcon(ivWeatherIcon, it) }

            if (widgetSize == WidgetSize.MEDIUM || widgetSize == WidgetSize.LARGE) {
                bindHourlyForecast(rootView, load.hour, widgetInfo)
            }

            if (widgetSize == WidgetSize.LARGE) {
                val daylist = load.day
                val llDay = rootView.findViewById<LinearLayout>(R.id.llDay)

                // Unlike the styled path, every day after today is shown, and addView without
                // params leaves sizing to LinearLayout's defaults.
                for (i in 1 until daylist.size) {
                    val vd2 = daylist[i]
                    val inflate = LayoutInflater.from(rootView.context).inflate(R.layout.i_w_d, null, false)

                    val tvDate = inflate.findViewById<TextView>(R.id.tvDate)
                    val ivWeather = inflate.findViewById<ImageView>(R.id.ivWeather)
                    val tvMax = inflate.findViewById<TextView>(R.id.tvMax)
                    val tvMin = inflate.findViewById<TextView>(R.id.tvMin)

                    val day2 = vd2?.day
                    day2?.WeatherIcon?.let { setWeatherIcon(ivWeather, it) }

                    val minimum2 = vd2?.temperature?.getMinimum()
                    val maximum2 = vd2?.temperature?.getMaximum()

                    tvMax.text = "${maximum2?.getValue()}°"
                    tvMin.text = "${minimum2?.getValue()}°"
                    // Converts epoch seconds to milliseconds and then to a localized weekday name
                    // through formatDayName.
                    tvDate.text = formatDayName(Date(vd2?.epochDate!! * 1000))

                    tvDate.setTextSize(0, SystemUtils.scaleToScreenWidthInt(13))
                    tvMax.setTextSize(0, SystemUtils.scaleToScreenWidthInt(13))
                    tvMin.setTextSize(0, SystemUtils.scaleToScreenWidthInt(13))

                    llDay.addView(inflate)
                }
            }
        }
    }


}
