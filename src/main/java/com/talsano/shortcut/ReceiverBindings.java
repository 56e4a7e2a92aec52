package com.talsano.shortcut;

import com.talsano.widget.receiver.EpReceiverInjector;
import com.talsano.widget.receiver.WidgetReceiverInjector;

/**
 * This type also carries ApplicationInjector, the type ShortCutBaseApplication casts its component
 * to.
 */
public abstract class ReceiverBindings implements ApplicationInjector,
    c4.a_2,
    EpReceiverInjector,
    WidgetReceiverInjector,
    w5.a_2.a_3,
    dagger.hilt.android.internal.managers.c.a_2,
    a6.a_2{
}
