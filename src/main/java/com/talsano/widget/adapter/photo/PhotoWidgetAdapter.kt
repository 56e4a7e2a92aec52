/*
 * Fills one photo-widget cell of a fixed widget size from a WidgetInfo in three steps. First it
 * loads or clears a frame image and scales the background to match. Next, for frameless items
 * shown in the edit, library or add-success screens, it reads the photo's place and date on the IO
 * dispatcher and shows them. Last, it styles the caption text. The cell's view and its coroutine
 * Job, stored as a tag on the item view, are shared between binds: each bind cancels the previous
 * lookup before it may start a new one.
 */
package com.talsano.widget.adapter.photo

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.widgethelper.PhotoWidgetHelper
import com.magicwidget.themepack.iconchanger.allfree.R

import app.widget.WidgetItemProvider

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoWidgetAdapter(
    override val widgetSize: WidgetSize,
    override val source: String,
) : WidgetItemProvider<WidgetInfo>(
    itemViewType = WidgetInfo.PHOTO_TYPE_1,
    layoutId = R.layout.ip,
    widgetSize = widgetSize,
    source = source
) {

    /**
     * These repeat the itemViewType and layoutId passed to the superclass constructor and must
     * stay equal to them.
     */
    override val itemViewType: Int = WidgetInfo.PHOTO_TYPE_1

    override val layoutId: Int = R.layout.ip

    override fun convert(helper: BaseViewHolder, data: WidgetInfo) {
        super.convert(helper, data)

        val ivBg = helper.getViewOrNull<ImageView>(R.id.ivBg)
        val ivFrame = helper.getViewOrNull<ImageView>(R.id.ivFrame)

        val frameInfo = data.photoFrame
        if (frameInfo != null) {
            ivFrame?.run {
                // The two factors come from the widget size and the frame's own scale: first goes
                // to X, second to Y of the background.
                val scaleFactors =
                    WidgetManager.getScaleFactors(widgetSize, frameInfo.scale)
                ivBg?.scaleX = scaleFactors.first
                ivBg?.scaleY = scaleFactors.second

                // MEDIUM and LARGE have their own frame images. SMALL and any other size use imgS.
                val frameUrl = when (widgetSize) {
                    WidgetSize.MEDIUM -> frameInfo.imgM
                    WidgetSize.LARGE -> frameInfo.imgL
                    else -> frameInfo.imgS
                }

                Glide.with(context)
                    .load(frameUrl)
                    .into(this)
            }

        } else {
            // A recycled row may still hold a frame from an earlier item. Clearing it in Glide
            // also stops a pending load from landing here later, and any error while clearing is
            // ignored.
            try {
                ivFrame?.let { Glide.with(it).clear(it) }
                ivFrame?.setImageBitmap(null)
            } catch (_: Exception) {
            }

            // The scale is reset because a recycled view may keep an earlier frame's scaling.
            ivBg?.scaleX = 1f
            ivBg?.scaleY = 1f
        }

        var tvText = helper.getViewOrNull<TextView>(R.id.tvText)
        var tvArea = helper.getViewOrNull<TextView>(R.id.tvArea)
        var tvDateTime = helper.getViewOrNull<TextView>(R.id.tvDate)

        // The tag read next holds the Job from this view's last bind. Cancelling it stops an older
        // photo's place or date from being written over this item.
        val hasText = !data.text.isNullOrEmpty()
        (helper.itemView.getTag(R.id.tvDate) as? Job)?.cancel()
        // Place and date are considered only for frameless items on these three screens. In every
        // other case both labels are hidden further down.
        if (frameInfo == null && (source == "edit_widget" || source == "widget_library" || source == "add_success")) {
            var photoPath = data.photoPreview
            // Only the edit screen adds the 8dp horizontal padding to the root view.
            if (source == "edit_widget") {
                val rootView = helper.getViewOrNull<RelativeLayout>(R.id.rootView)
                val p = SystemUtils.dpToPxRounded(8)
                rootView?.setPadding(p, 0, p, 0)
            }

            // With no preview path, the first entry of photos.first is used, or null if it is
            // missing or empty.
            if (photoPath.isNullOrEmpty()) {
                photoPath = data.photos?.first?.firstOrNull()
            }

            // These setters take sp values. Sizes not listed keep the sizes from the layout.
            when (widgetSize) {
                WidgetSize.MEDIUM -> {
                    tvArea?.textSize = 25f
                    tvDateTime?.textSize = 14f
                }

                WidgetSize.LARGE -> {
                    tvArea?.textSize = 30f
                    tvDateTime?.textSize = 15f
                }

                WidgetSize.SMALL -> {
                    tvArea?.textSize = 20f
                    tvDateTime?.textSize = 11f
                }

                else -> {}
            }
            // Place and date are only read for photos without text
            if (hasText || !PhotoWidgetHelper.isLocalShowEnabled()
                || photoPath.isNullOrEmpty()
                || TextUtils.isEmpty(photoPath)
                || !photoPath.contains("photo")
            ) {
                // The labels stay hidden when there is a caption, when local display is off, or
                // when the path is empty or lacks "photo".
                tvArea?.visibility = View.GONE
                tvDateTime?.visibility = View.GONE
            } else {
                // The date stays hidden until the lookup returns. The area view is only changed
                // once the result arrives.
                tvDateTime?.visibility = View.GONE
                // The Job is kept on the view under the tvDate id, so the next convert of this
                // view can cancel it.
                helper.itemView.setTag(R.id.tvDate, AppDispatchers.appScope.launch {
                    // getPhotoInfo runs on the IO dispatcher. Its second value is the place text
                    // and its first is the raw date string parsed below.
                    val data = async {
                        withContext(Dispatchers.IO) {
                            PhotoWidgetHelper.getPhotoInfo(
                                photoPath
                            )
                        }
                    }.await()

                    try {

                        if (!TextUtils.isEmpty(data?.second)) {
                            tvArea?.setText(data?.second)
                            tvArea?.visibility = View.VISIBLE
                        } else {
                            tvArea?.visibility = View.GONE
                        }

                        if (TextUtils.isEmpty(data?.first)) {
                            tvDateTime?.visibility = View.GONE
                        } else {
                            // The input pattern is year:month:day time. The device's 24-hour
                            // setting picks HH or hh for the hour, and the output shows
                            // day/month/four-digit year.
                            val sdf = if (DateFormat.is24HourFormat(context)) {
                                SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                            } else {
                                SimpleDateFormat("yyyy:MM:dd hh:mm:ss")
                            }
                            // If the string does not match the pattern, parse throws, the catch
                            // swallows it, and the date stays hidden.
                            val date = sdf.parse(data?.first)
                            val output = SimpleDateFormat("dd/MM/yyyy")
                            tvDateTime?.setText(output.format(date))
                            tvDateTime?.visibility = View.VISIBLE
                        }
                    } catch (_: Exception) {
                    }
                })
            }
        } else {
            tvArea?.visibility = View.GONE
            tvDateTime?.visibility = View.GONE
        }
        // The caption is bound in every branch, framed or not.
        tvText.bindText(hasText, data = data)
    }

    /**
     * Works on a nullable TextView and does nothing when the layout has no caption view.
     */
    fun TextView?.bindText(hasText: Boolean, data: WidgetInfo) {
        this?.run {
            if (hasText) {
                text = data.text
                try {
                    // A missing or malformed color string makes parseColor throw, so the text
                    // falls back to white.
                    setTextColor(Color.parseColor(data.textColor))
                } catch (e: Exception) {
                    setTextColor(Color.parseColor("#ffffff"))
                }

                gravity = data.textGravity
                // WidgetManager turns the text size and widget size into a line count, and
                // setLines fixes the view's height to that many lines.
                val cellCount = WidgetManager.getCellCount(data.textSize, widgetSize)
                this.setLines(cellCount)
                // Unlike the sp sizes above, this size is scaled to screen width and applied in
                // pixels.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, SystemUtils.scaleToScreenWidth(data.textSize).toFloat())
                try {
                    // If the font fails to load, the view keeps its current typeface.
                    setTypeface(WidgetManager.loadTypeface(data.font), Typeface.NORMAL)
                } catch (_: Exception) {
                }
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
    }
}
