/*
 * Builds the RemoteViews for clock widgets on top of BaseWidgetHelper, and createRemoteViews picks
 * the outer layout from the view type, and for type 7 also from the widget size. Only the type-7
 * widget with a non-empty bgSec gets extra handling; other widgets fall through to the base
 * background drawing, and updateWidgetAsync leaves them alone. For that widget, drawBgView loads
 * the url image with Glide on the IO dispatcher and passes it to drawBgBitmap on Main.
 * updateWidgetAsync restyles medium-sized text, nests a clock face chosen by layoutSec in
 * clockContainer and loads bgSec into ivBgSec.
 */
package com.talsano.widget.widgethelper

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClockHelper : BaseWidgetHelper() {
    override suspend fun drawBgView(
        remoteViews: RemoteViews, widgetInfo: WidgetInfo, widgetSize: WidgetSize, context: Context,
        widgetId: Int, url: String, rootView: View?, appWidgetManager: AppWidgetManager
    ) {
        if (widgetInfo.getViewType() == WidgetInfo.CLOCK_TYPE_7) {
            // Without a secondary background the type-7 widget is drawn like any other, so the
            // base helper handles it.
            if (widgetInfo.bgSec.isNullOrEmpty()) {
                super.drawBgView(remoteViews, widgetInfo, widgetSize, context, widgetId, url, rootView, appWidgetManager)
                return
            }
            try {
                val pair = WidgetManager.getWidgetDimensions(widgetSize)
                // The inner catch swallows load failures and yields Unit, so bgBitmap is typed Any
                // and the is Bitmap check below is what filters out a failed load. skipMemoryCache
                // keeps the decoded bitmap out of Glide's memory cache.
                val bgBitmap = withContext(Dispatchers.IO) {
                    try {
                        Glide.with(context).asBitmap().load(url).skipMemoryCache(true)
                            .submit(pair.first, pair.second).get()
                    } catch (e: Exception) {
                        //do nothing when error occurs
                    }
                }
                if (bgBitmap is Bitmap) {
                    // drawBgBitmap runs on the Main dispatcher. The outer catch only logs, and the
                    // method returns without the base drawing either way.
                    withContext(Dispatchers.Main) {
                        drawBgBitmap(bgBitmap, rootView, remoteViews, pair, context, widgetId, widgetSize, appWidgetManager)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        super.drawBgView(remoteViews, widgetInfo, widgetSize, context, widgetId, url, rootView, appWidgetManager)
    }

    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        // Returns -1 for every clock widget, whereas DailyQuoteHelper returns a layout id here.
        return -1
    }

    override fun createRemoteViews(context: Context, widgetInfo: WidgetInfo, size: WidgetSize): RemoteViews {
        return when (widgetInfo.getViewType()) {
            WidgetInfo.CLOCK_TYPE_1 -> RemoteViews(context.packageName, R.layout.r_cc_o)
            WidgetInfo.CLOCK_TYPE_2 -> RemoteViews(context.packageName, R.layout.r_cc_t)
            WidgetInfo.CLOCK_TYPE_3 -> RemoteViews(context.packageName, R.layout.r_cc_th)
            WidgetInfo.CLOCK_TYPE_4 -> RemoteViews(context.packageName, R.layout.r_cc_fo)
            WidgetInfo.CLOCK_TYPE_5 -> RemoteViews(context.packageName, R.layout.r_cc_fi)
            WidgetInfo.CLOCK_TYPE_6 -> RemoteViews(context.packageName, R.layout.r_cc_si)
            // Only type 7 has size-specific layouts; the inner when needs no else because it
            // covers all three WidgetSize values.
            WidgetInfo.CLOCK_TYPE_7 -> when (size) {
                WidgetSize.LARGE -> RemoteViews(context.packageName, R.layout.cc_se_l)
                WidgetSize.MEDIUM -> RemoteViews(context.packageName, R.layout.cc_se_m)
                WidgetSize.SMALL -> RemoteViews(context.packageName, R.layout.cc_se_s)
            }

            else -> RemoteViews(context.packageName, R.layout.r_cc_o)
        }
    }

    override suspend fun updateWidgetAsync(context: Context, rvWrapper: RemoteViews, widget: WidgetInfo,
        widgetId: Int, widgetSize: WidgetSize, rvView: View?, appWidgetManager: AppWidgetManager) {
        // The guard reads widgetLayout rather than getViewType() and, like drawBgView, requires
        // bgSec; otherwise rvWrapper is left untouched.
        if (7 != widget.widgetLayout || widget.bgSec.isNullOrEmpty()) {
            return
        }
        // Only the medium size gets fixed text sizes, 32 for the month and 15 for year and week; a
        // textColor that can't be parsed falls back to white.
        if (widgetSize == WidgetSize.MEDIUM) {
            rvWrapper.setTextSize(R.id.tvMonth, 32)
            rvWrapper.setTextSize(R.id.tvYear, 15)
            rvWrapper.setTextSize(R.id.tvWeek, 15)
            try {
                val color = Color.parseColor(widget.textColor)
                rvWrapper.setTextColor(R.id.tvMonth, color)
                rvWrapper.setTextColor(R.id.tvYear, color)
                rvWrapper.setTextColor(R.id.tvWeek, color)
            } catch (e: Exception) {
                val color = Color.parseColor("#ffffff")
                rvWrapper.setTextColor(R.id.tvMonth, color)
                rvWrapper.setTextColor(R.id.tvYear, color)
                rvWrapper.setTextColor(R.id.tvWeek, color)
            }
        }
        // layoutSec 1 to 6 selects a clock face; any other value, such as 0, falls back to the
        // first one.
        val clockFace = when (widget.layoutSec) {
            1 -> RemoteViews(context.packageName, R.layout.cc_o)
            2 -> RemoteViews(context.packageName, R.layout.cc_t)
            3 -> RemoteViews(context.packageName, R.layout.cc_th)
            4 -> RemoteViews(context.packageName, R.layout.cc_fo)
            5 -> RemoteViews(context.packageName, R.layout.cc_fi)
            6 -> RemoteViews(context.packageName, R.layout.cc_si)
            else -> RemoteViews(context.packageName, R.layout.cc_o)
        }
        rvWrapper.addView(R.id.clockContainer, clockFace)
        // bgSec is loaded at the widget dimensions; on failure ivBgSec keeps
        // whatever image it had.
        val secPair = WidgetManager.getWidgetDimensions(widgetSize)
        val bitmap = withContext(Dispatchers.IO) {
            try {
                Glide.with(context).asBitmap().load(widget.bgSec).skipMemoryCache(true)
                    .submit(secPair.first, secPair.second).get()
            } catch (e: Exception) {
                //do nothing when error occurs
            }
        }
        // As in drawBgView, a failed load yields Unit and is skipped here.
        if (bitmap is Bitmap) {
            rvWrapper.setImageViewBitmap(R.id.ivBgSec, bitmap)
        }
    }

    override fun onWidgetUpdate(context: Context?, widgetSize: WidgetSize, currentWidgetData: WidgetInfo?) {
    }
}
