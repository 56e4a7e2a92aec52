/*
 * Broadcast receiver base that injects WidgetReceiver's members on the first broadcast. It takes
 * the component from the context and casts itself to WidgetReceiver.
 */
package com.talsano.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

public abstract class WidgetReceiverBase extends BroadcastReceiver {
    public volatile boolean injected = false;
    public final Object lock = new Object();

    @CallSuper
    @Override
    public void onReceive(Context context, Intent intent) {
        // Thread-safe one-time injection
        if (!injected) {
            // The second check inside the lock keeps two concurrent first broadcasts from
            // injecting twice.
            synchronized (lock) {
                if (!injected) {
                    WidgetReceiverInjector injector = (WidgetReceiverInjector) BroadcastReceiverComponentManager.generatedComponent(context);
                    WidgetReceiver receiver = (WidgetReceiver) this;
                    injector.injectWidgetReceiver(receiver);
                    // Set only after injection returns, so if injection throws, the next broadcast
                    // tries again.
                    injected = true;
                }
            }
        }
    }
}
