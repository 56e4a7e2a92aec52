/*
 * Foreground service that shows a notification and runs InitState.init on each start command.
 * onBind returns null, so it cannot be bound.
 */
package com.talsano.widget.notification;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.compose.runtime.internal.StabilityInferred;

import startup.InitState;

@SuppressLint("SpecifyJobSchedulerIdRange")
@StabilityInferred(parameters = 0)
public final class WidgetNotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If startForeground fails, the error is only printed and init still runs.
        try {
            startForeground(1, ForegroundNotification.INSTANCE.getNotification(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        InitState.init();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // stopForeground(true) also removes the notification. Failures here are swallowed so
        // super.onDestroy is still reached.
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
