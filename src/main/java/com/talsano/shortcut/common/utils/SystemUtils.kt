/*
 * Reads screen size and density from the system resources and uses them for dp conversion and
 * width scaling. The other helpers launch outside screens, such as email, the Play Store, a URL,
 * app details and location settings. Each of these catches its own launch failure, so callers get
 * no error back.
 */
package com.talsano.shortcut.common.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.provider.Settings
import android.view.Display
import android.view.WindowManager
import android.widget.Toast
import com.magicwidget.themepack.iconchanger.allfree.R

object SystemUtils {
    /**
     * Read once when the object loads, so it keeps the orientation current at that time.
     */
    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private var screenHeight = 0

    var batteryPercent = -1
    var scale = 0f

    fun sendEmail(context: Context, email: String, title: String?) {
        try {
            val uri = Uri.parse("mailto:$email")
            val intent = Intent(Intent.ACTION_SENDTO)
            // NEW_TASK lets a non-Activity context start the mail app; if no app handles mailto, a
            // short toast is shown instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = uri
            if (title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                Toast.makeText(
                    context.applicationContext,
                    R.string.no_email_app,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (ex: Exception) {

            }
        }
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 2.75 gives
        // 8.25 + 0.5 = 8.75, which becomes 8.
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Computes exactly the same value as dpToPx.
     */
    fun dpToPxRounded(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    fun dpToPxFloat(dp: Int): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    fun getScreenHeight(): Int {
        // Cached after the first call, in the orientation current at that call. Read from the
        // system display metrics, like screenWidth, since no application context is at hand here.
        if (screenHeight == 0) {
            screenHeight = Resources.getSystem().displayMetrics.heightPixels
        }
        return screenHeight
    }

    fun scaleToScreenWidth(size: Float): Float {
        // The width is divided by 360 as whole numbers before the multiply, so a 1080-pixel width
        // gives a factor of 3 and a 1000-pixel width gives 2.
        return size * (screenWidth / 360)
    }

    fun scaleToScreenWidthInt(size: Int): Float {
        return size * (screenWidth / 360).toFloat()
    }


    fun openPlayStore(context: Context, str: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(str)
        // Only the Play Store package may handle the URI; only ActivityNotFoundException is
        // caught, so other launch errors reach the caller.
        intent.setPackage("com.android.vending")
        // An Activity context can start the screen in its own task; any other context needs
        // NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                Toast.makeText(
                    context.applicationContext,
                    R.string.cannot_find_play_store,
                    Toast.LENGTH_LONG
                ).show()
            } catch (ex: Exception) {
            }

        }
    }

    fun openUrl(context: Context, url: String) {
        try {
            val i = Intent()
            i.action = Intent.ACTION_VIEW
            i.data = Uri.parse(url)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Opens the system details page for this app's own package; any failure is ignored.
     */
    fun openAppSettings(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null)).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
        } catch (e: Exception) {
        }
    }


    fun openLocationSettings(context: Context) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            context.startActivity(intent)
        } catch (ex: Exception) {
            // The same intent, with its NEW_TASK flag, is retried as the general settings screen
            // when the location screen cannot be opened.
            intent.action = Settings.ACTION_SETTINGS
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }

        }
    }


}
