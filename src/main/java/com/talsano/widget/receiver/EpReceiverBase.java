/*
 * Broadcast receiver base that takes the Hilt component from the context and runs member injection
 * on the first broadcast received.
 */
package com.talsano.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

public abstract class EpReceiverBase extends BroadcastReceiver {
    public volatile boolean injected = false;
    public final Object lock = new Object();

    @CallSuper
    @Override
    public void onReceive(Context context, Intent intent) {
        // Thread-safe one-time injection
        if (!injected) {
            // The volatile flag lets later broadcasts skip the lock. The flag is set only after
            // injection, so if injection throws, the next broadcast tries again.
            synchronized (lock) {
                if (!injected) {
                    EpReceiverInjector injector = (EpReceiverInjector) BroadcastReceiverComponentManager.generatedComponent(context);
                    EpReceiver receiver = (EpReceiver) this;
                    injector.injectReceiver();
                    injected = true;
                }
            }
        }
    }
}
