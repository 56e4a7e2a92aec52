/*
 * Renders an app widget from a WidgetInfo in stages. draw builds the RemoteViews, may inflate a
 * real layout off the main thread, and hands both to updateAsyncView. updateAsyncView waits for
 * the subclass hook updateWidgetAsync, then chooses a background: a size-specific image, the
 * shared image, or a photo. It draws that background through drawBgView and drawBgBitmap, which
 * pushes the result with AppWidgetManager. When a widget has more than one photo, setLoopPhoto
 * schedules a broadcast alarm and advances photoPos, so the alarm PendingIntent and the photo
 * index are state kept across calls on the same helper instance.
 */
package com.talsano.widget.widgethelper

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews

import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.app.AlarmManagerCompat

import com.bumptech.glide.Glide
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.RoundedCornerTransform
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply getAsyncLayoutId, createRemoteViews and updateWidgetAsync; draw is the entry
 * point, and the other methods run in the order it starts them.
 */
abstract class BaseWidgetHelper : WidgetHelper {
    /**
     * Last WidgetInfo passed to draw, set before any asynchronous work starts.
     */
    override var widgetInfo: WidgetInfo? = null
    /**
     * Index into the photo list last shown; kept between redraws so the rotation can advance, and
     * reset to 0 when only one photo is left.
     */
    private var photoPos = 0
    /**
     * PendingIntent of the scheduled photo-rotation alarm; null means this instance has none
     * stored, which setLoopPhoto reads as its first pass.
     */
    private var alarmIntent: PendingIntent? = null

    override fun draw(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetId: Int,
        widgetSize: WidgetSize,
        appWidgetManager: AppWidgetManager,
        onlyBackground: Boolean
    ) {
        this.widgetInfo = widgetInfo
        // A result of -1 means there is no separate layout to inflate, so only the RemoteViews are
        // updated and asyncView is null.
        val id = getAsyncLayoutId(widgetInfo, widgetSize)

        // Built before inflation so the same RemoteViews instance is filled by updateWidgetAsync
        // and then by the background drawing.
        val widgetRemoteViews = createRemoteViews(context, widgetInfo, widgetSize)
        if (id != -1) {
            try {
                AppDispatchers.appScope.launch {
                    val asyncLayoutInflater = AsyncLayoutInflater(context)
                    // Inflation runs on a background thread, and the callback delivers the
                    // inflated root, which drawBgBitmap later measures and renders to a bitmap.
                    asyncLayoutInflater.inflate(id, null) { view, _, _ ->
                        updateAsyncView(
                            widgetInfo,
                            widgetRemoteViews,
                            context,
                            widgetSize,
                            widgetId,
                            appWidgetManager,
                            onlyBackground,
                            view
                        )
                    }
                }

            } catch (e: Exception) {

            }
        } else {
            updateAsyncView(
                widgetInfo,
                widgetRemoteViews,
                context,
                widgetSize,
                widgetId,
                appWidgetManager,
                onlyBackground,
                null
            )
        }
    }


    /**
     * Return a layout resource to inflate as a real View tree, or -1 to draw only through
     * RemoteViews.
     */
    abstract fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int

    abstract fun createRemoteViews(
        context: Context,
        widgetInfo: WidgetInfo,
        size: WidgetSize
    ): RemoteViews

    /**
     * Empty by default, and neither draw nor updateAsyncView calls it.
     */
    open fun initWidget(
        context: Context,
        widgetSize: WidgetSize,
        widgetInfo: WidgetInfo
    ) {}

    /**
     * Subclass hook that fills views, and asyncView when present, with the widget's own content;
     * updateAsyncView waits for it before choosing a background, so whatever it sets is part of
     * the final updateAppWidget.
     */
    abstract suspend fun updateWidgetAsync(
        context: Context,
        widgetRemoteViews: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetId: Int,
        widgetSize: WidgetSize,
        asyncView: View?,
        appWidgetManager: AppWidgetManager,
    )


    fun updateAsyncView(
        widgetInfo: WidgetInfo,
        views: RemoteViews,
        context: Context,
        widgetSize: WidgetSize,
        widgetId: Int,
        appWidgetManager: AppWidgetManager,
        onlyBackground: Boolean,
        asyncView: View?,
    ) {
        // Work is dispatched through AppDispatchers.appScope when on the main thread, otherwise
        // through AppDispatchers.scope.
        val dispatcher = if (Looper.myLooper() == Looper.getMainLooper()) {
            AppDispatchers.appScope
        } else AppDispatchers.scope

        dispatcher.launch {
            // Started as a child of this launch and awaited at once, so the background steps never
            // begin before the content is set, and an exception thrown in it stops the rest of
            // this block.
            val parentAsyncJob = async {
                updateWidgetAsync(
                    context,
                    views,
                    widgetInfo,
                    widgetId,
                    widgetSize,
                    asyncView,
                    appWidgetManager
                )
            }
            parentAsyncJob.await()

            // photos pairs the URL list with the rotation interval count that setLoopPhoto reads.
            val photoList = widgetInfo.photos?.first
            // Per-size background URL, for example bgL for LARGE; a null or empty value falls back
            // to img just below.
            var bgUrl = when (widgetSize) {
                WidgetSize.SMALL -> widgetInfo.bgS
                WidgetSize.MEDIUM -> widgetInfo.bgM
                WidgetSize.LARGE -> widgetInfo.bgL
            }

            if (bgUrl.isNullOrEmpty()) {
                bgUrl = widgetInfo.img
            }
            // Photos take priority over the background URL: several photos start a rotation, one
            // photo replaces bgUrl and stops any rotation alarm, and none clears the photo through
            // onPhotoChanged with a null URL and index 0.
            if (!photoList.isNullOrEmpty()) {
                if (photoList.size > 1) {
                    setLoopPhoto(
                        context,
                        views,
                        widgetInfo,
                        widgetSize,
                        widgetId,
                        appWidgetManager,
                        asyncView
                    )
                    // setLoopPhoto draws the chosen photo itself, so the shared background step
                    // below is skipped.
                    return@launch
                } else {
                    photoPos = 0
                    bgUrl = photoList[0]
                    cancelAlarm(context)
                    onPhotoChanged(
                        context,
                        widgetInfo,
                        asyncView,
                        bgUrl,
                        photoPos,
                        widgetSize,
                        views
                    )
                }
            } else {
                onPhotoChanged(
                    context,
                    widgetInfo,
                    asyncView,
                    null,
                    0,
                    widgetSize,
                    views
                )

                cancelAlarm(context)
            }

            // A non-null URL goes through drawBgView, which loads it off the main thread.
            bgUrl?.let {
                drawBgView(
                    views,
                    widgetInfo,
                    widgetSize,
                    context,
                    widgetId,
                    it,
                    asyncView,
                    appWidgetManager
                )
            } ?: withContext(Dispatchers.Main) {
                // Without a background the widget is still drawn, over a clear background.
                drawBgBitmap(null, asyncView, views, WidgetManager.getWidgetDimensions(widgetSize), context, widgetId, widgetSize, appWidgetManager)
            }

        }
    }

    /**
     * Advances or picks the photo to show and schedules the next change. Example: timeUnit
     * Calendar.MINUTE with a photos pair of (list, 5) sets an alarm five minutes from now; with
     * three photos and photoPos 2, a non-random pass wraps to index 0.
     */
    private suspend fun setLoopPhoto(
        context: Context,
        views: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize,
        widgetId: Int,
        appWidgetManager: AppWidgetManager,
        asyncView: View?
    ) {
        // With no stored intent, this instance has not scheduled a rotation yet; otherwise the
        // previous alarm is cancelled and its intent dropped before a new one is built.
        val needInitPhoto = alarmIntent == null
        if (!needInitPhoto) {
            cancelAlarm(context, true)
        }
        // The interval count defaults to 1 when photos is null, and timeUnit is used as a Calendar
        // field for Calendar.add.
        val photoT = widgetInfo.photos?.second ?: 1
        val list = widgetInfo.photos?.first
        val timeUnit = widgetInfo.timeUnit
        if (!list.isNullOrEmpty()) {
            // set photo changer
            val intent =
                Intent(context, WidgetManager.getProviderClass(widgetSize.ordinal))
            intent.action = "android.iconchanger.widget.action.ACTION_APPWIDGET_UPDATE"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Request code widgetId keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing match. FLAG_IMMUTABLE is added on M and later,
            // and because the flags are distinct bits, + combines them like or.
            alarmIntent = PendingIntent.getBroadcast(
                context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )
            // On the first pass, this cancels any alarm still registered with an equal
            // PendingIntent, since Android matches PendingIntents by request code and intent.
            if (needInitPhoto) {
                cancelAlarm(context)
            }

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            if (alarmManager != null) {
                val calendar: Calendar = Calendar.getInstance().also {
                    it.timeInMillis = System.currentTimeMillis()
                    it.add(timeUnit, photoT)
                }

                alarmIntent?.let {
                    try {
                        logger.log(
                            "setAlarmManager Photo time = $photoT  timeUnit = $timeUnit  currentThread = ${Thread.currentThread().name}"
                        )
                        // RTC does not wake the device, so the broadcast is delivered at or after
                        // the computed wall-clock time; the AllowWhileIdle variant lets it fire
                        // during Doze.
                        AlarmManagerCompat.setExactAndAllowWhileIdle(
                            alarmManager,
                            AlarmManager.RTC,
                            calendar.timeInMillis,
                            it
                        )
                    } catch (_: Exception) {
                        // Without the exact-alarm permission (Android 12+), an inexact alarm instead.
                        try { AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC, calendar.timeInMillis, it) } catch (_: Exception) {}
                    }
                }
            }
        }

        list?.let {
            // The first non-random pass starts at 0; random mode picks any index, which can repeat
            // the current one; otherwise the index advances and wraps at the end.
            photoPos = when {
                needInitPhoto && !widgetInfo.photoRandom -> 0
                widgetInfo.photoRandom -> (0 until it.size).random()
                else -> if (photoPos < it.size - 1) photoPos + 1 else 0
            }
            val photoUrl = it[photoPos]
            // The hook is told the new index before the photo is loaded and drawn.
            onPhotoChanged(context, widgetInfo, asyncView, photoUrl, photoPos, widgetSize, views)
            drawBgView(
                views,
                widgetInfo,
                widgetSize,
                context,
                widgetId,
                photoUrl,
                asyncView,
                appWidgetManager
            )
        }

    }

    /**
     * Loads bgUrl at the widget's pixel size with 15dp rounded corners and, on success, hands the
     * bitmap to drawBgBitmap on the main thread.
     */
    open suspend fun drawBgView(
        views: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize,
        context: Context,
        widgetId: Int,
        bgUrl: String,
        asyncView: View?,
        appWidgetManager: AppWidgetManager
    ) {
        try {
            val widgetDimensions = WidgetManager.getWidgetDimensions(widgetSize)
            // submit().get() blocks until the image is ready, hence the IO dispatcher;
            // skipMemoryCache makes each call decode again rather than reuse a cached bitmap.
            val bgBitmap = withContext(Dispatchers.IO) {
                try {
                    Glide.with(context)
                        .asBitmap()
                        .load(bgUrl)
                        .transform(
                            RoundedCornerTransform(
                                SystemUtils.dpToPxFloat(15)
                            )
                        )
                        .skipMemoryCache(true).submit(
                            widgetDimensions.first,
                            widgetDimensions.second
                        ).get()
                } catch (e: Exception) {
                    // A failed load yields null, so the bitmap check below skips drawing and this
                    // call pushes no update.
                    return@withContext null
                }
            }
            if (bgBitmap is Bitmap) {
                withContext(Dispatchers.Main) {
                    drawBgBitmap(
                        bgBitmap,
                        asyncView,
                        views,
                        widgetDimensions,
                        context,
                        widgetId,
                        widgetSize,
                        appWidgetManager
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Works in two modes. With an inflated rootView, the bitmap goes into its ivBg and the whole
     * view is rendered into one bitmap shown in ivWidget; without one, the bitmap is set on ivBg
     * in the RemoteViews. Either way a click intent is attached and the widget is updated.
     */
    fun drawBgBitmap(
        bitmap: Bitmap?,
        rootView: View?,
        remoteViews: RemoteViews,
        pair: Pair<Int, Int>,
        context: Context,
        widgetId: Int,
        widgetSize: WidgetSize,
        appWidgetManager: AppWidgetManager
    ) {
        if (rootView != null) {
            rootView.findViewById<ImageView>(R.id.ivBg).setImageBitmap(bitmap)
            // cache bitmap memory
            val width = pair.first
            val height = pair.second
            val bitmapPool = Glide.get(context).bitmapPool
            // ARGB_4444 uses 2 bytes per pixel instead of 4; for example, 300 by 300 px takes
            // 180,000 bytes instead of 360,000.
            val config = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Bitmap.Config.ARGB_4444
            } else {
                Bitmap.Config.ARGB_8888
            }
            // The inflated view is never attached to a window, so an exact measure and layout at
            // the widget size give it the size to draw at.
            rootView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            rootView.layout(0, 0, width, height)
            // Glide's pool returns a bitmap of exactly this size and config with only transparent
            // pixels, either reused or newly allocated.
            val cachedBitmap = bitmapPool.get(width, height, config)
            rootView.draw(Canvas(cachedBitmap))

            remoteViews.setImageViewBitmap(R.id.ivWidget, cachedBitmap)
        } else {
            remoteViews.setImageViewBitmap(R.id.ivBg, bitmap)
        }

        // set click in background
        WidgetManager.setLibraryClickIntent(
            context,
            widgetId,
            widgetSize,
            remoteViews
        )
        try {
            // A failing update is caught and printed, so a drawing error does not propagate to the
            // caller.
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        } catch (e: Exception) {
            logger.log("updateAppWidget error = $e")
            e.printStackTrace()
        }
    }

    /**
     * Empty hook called whenever the shown photo changes, with a null URL and index 0 when there
     * are no photos.
     */
    protected open fun onPhotoChanged(
        context: Context,
        widgetInfo: WidgetInfo,
        asyncView: View?,
        bgUrl: String?,
        photoIndex: Int,
        widgetSize: WidgetSize,
        views: RemoteViews
    ) {

    }

    /**
     * Does nothing when no intent is stored. A null context skips the cancel but still clears the
     * stored intent when resetIntent is true, so the next setLoopPhoto treats its pass as the
     * first.
     */
    override fun cancelAlarm(context: Context?, resetIntent: Boolean) {
        if (alarmIntent != null) {
            if (context != null) {
                try {
                    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
                        alarmIntent
                    )
                } catch (_: Exception) {

                }
            }
            if (resetIntent)
                alarmIntent = null
        }
    }


    /**
     * log has an empty body, so every logger.log call in this class produces no output.
     */
    internal open class Logger {
        fun log(msg: String) {
        }
    }

    companion object {
        /**
         * One Logger shared by every helper instance.
         */
        private val logger = Logger()
    }
}
