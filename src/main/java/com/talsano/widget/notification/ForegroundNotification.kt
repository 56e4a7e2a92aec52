/*
 * Builds the persistent notification for the widget feature and starts or stops the widget
 * notification service. getNotification creates a silent channel on API 26 and later and returns
 * an ongoing notification whose tap opens SplashActivity; on older releases it builds an
 * equivalent one through NotificationCompat. startService asks isServiceRunning whether a service
 * with the service's class name is already listed, and only starts it when it is not. The channel
 * id and name are private constants used by both builder branches.
 */
package com.talsano.widget.notification

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talsano.shortcut.app.splash.activity.SplashActivity
import java.io.Serializable

object ForegroundNotification : Serializable {
    @SuppressLint("LaunchActivityFromNotification")
    fun getNotification(context: Context): Notification {
        val notificationIntent = Intent(context, SplashActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse and refresh one
        // PendingIntent; FLAG_IMMUTABLE is added only on API 23 and later, so older releases pass
        // just FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val content = context.getString(com.magicwidget.themepack.iconchanger.allfree.R.string.notification_widget_content)

        // Any SDK level from 26 up takes the channel branch, since Notification.Builder with a
        // channel id and NotificationChannel need API 26; lower levels fall to the compat builder.
        return when (Build.VERSION.SDK_INT) {
            in 26..Int.MAX_VALUE -> {//8.0以上
                // channelId and channelName are declared at the bottom of the object, but object
                // properties are initialized before any method can run, so they are set by the
                // time this reads them.
                val channel = NotificationChannel(this@ForegroundNotification.channelId, this.channelName,
                    NotificationManager.IMPORTANCE_DEFAULT)
                channel.enableLights(false)
                // Lights, vibration and sound are all switched off so the ongoing notification
                // stays quiet; once a channel with this id exists, later createNotificationChannel
                // calls do not change its sound or vibration settings.
                channel.vibrationPattern = longArrayOf(0.toLong())
                channel.setSound(null, null)
                channel.enableVibration(false)
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(channel)
                Notification.Builder(context, this@ForegroundNotification.channelId)
                        .setContentText(content)
                        .setStyle(Notification.BigTextStyle().bigText(content))
                        .setSmallIcon(com.magicwidget.themepack.iconchanger.allfree.R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, com.magicwidget.themepack.iconchanger.allfree.R.mipmap.ic_launcher))
                        .setOngoing(true)//设为true表示常驻通知栏
                        .setAutoCancel(false)
                        .setPublicVersion(null)
                        .setColor(ContextCompat.getColor(context, com.magicwidget.themepack.iconchanger.allfree.R.color.notifi_color))
                        .setContentIntent(pendingIntent)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setCategory(null)
                        .setGroup(null)
                        .setGroupSummary(false)
                        .setSortKey(null)
                        .build()
            }
            else -> {
                // On releases below 26 the channel id is ignored by the compat builder, and
                // setVibrate with a single zero entry plus PRIORITY_DEFAULT stand in for the
                // channel settings.
                NotificationCompat.Builder(context, this@ForegroundNotification.channelId)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                        .setContentText(context.getString(com.magicwidget.themepack.iconchanger.allfree.R.string.notification_widget_content))
                        .setSmallIcon(com.magicwidget.themepack.iconchanger.allfree.R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, com.magicwidget.themepack.iconchanger.allfree.R.mipmap.ic_launcher))
                        .setVibrate(longArrayOf(0.toLong()))
                        .setOngoing(true)//设为true表示常驻通知栏
                        .setAutoCancel(false)
                        .setCategory(null)
                        .setGroup(null)
                        .setGroupSummary(false)
                        .setSortKey(null)
                        .setColor(ContextCompat.getColor(context, com.magicwidget.themepack.iconchanger.allfree.R.color.notifi_color))
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build()
            }
        }
    }

    // Check if the service is running
    fun isServiceRunning(mContext: Context, className: String): Boolean {
        var isRunning = false
        try {
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // At most 15 running services are returned, so a matching service past that count is
            // reported as not running; on API 26 and later the platform lists only the caller's
            // own services.
            val servicesList = activityManager.getRunningServices(15)
            if (servicesList.isEmpty()) {
                return false
            }
            for (i in servicesList.indices) {
                if (servicesList[i].service.className == className) {
                    isRunning = true
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isRunning
    }

    /**
     * The running check stops a second start request while the service is already listed.
     */
    fun startService(application: Context) {
        val isServiceRunning =
            isServiceRunning(application, WidgetNotificationService::class.java!!.getName())
        if (isServiceRunning) {
            return
        }
        val intent = Intent(application, WidgetNotificationService::class.java!!)
        try {
            // From API 26, startForegroundService is used, and the platform expects the started
            // service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                application.startForegroundService(intent)
            } else {
                application.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopService(application: Context) {
        // No running check is made here; stopping a service that is not running has no effect.
        val intent = Intent(application, WidgetNotificationService::class.java!!)
        try {
            application.stopService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val channelId = "com.talsano.widget"
    private val channelName = "com.talsano.widget"
}
