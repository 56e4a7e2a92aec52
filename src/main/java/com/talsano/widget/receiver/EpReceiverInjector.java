/*
 * Contract that the receiver's generated component is cast to so EpReceiverBase can trigger
 * injection.
 */
package com.talsano.widget.receiver;

public interface EpReceiverInjector {
    void injectReceiver();
}
