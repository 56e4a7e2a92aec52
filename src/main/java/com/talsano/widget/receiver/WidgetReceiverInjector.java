package com.talsano.widget.receiver;

/** Member injector for {@link WidgetReceiver}. */
public interface WidgetReceiverInjector {
    /**
     * WidgetReceiverBase calls this at most once per receiver instance.
     */
    void injectWidgetReceiver(WidgetReceiver receiver);
}
