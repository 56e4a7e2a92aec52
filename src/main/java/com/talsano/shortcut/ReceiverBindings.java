/*
 * Combines ApplicationInjector, the two receiver injectors and several Hilt entry points, as one
 * abstract type. ApplicationInjector is the type ShortCutBaseApplication casts its component to.
 */
package com.talsano.shortcut;

import com.talsano.widget.receiver.EpReceiverInjector;
import com.talsano.widget.receiver.WidgetReceiverInjector;

public abstract class ReceiverBindings implements ApplicationInjector,
    di.WeatherEntryPoint,
    EpReceiverInjector,
    WidgetReceiverInjector,
    dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    dagger.hilt.internal.GeneratedComponent{
}
