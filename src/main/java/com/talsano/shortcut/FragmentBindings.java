/*
 * Combines the four fragment injector interfaces listed with Hilt's fragment component and its
 * default view-model factory entry point, as one abstract type.
 */
package com.talsano.shortcut;

import com.talsano.shortcut.app.icons.fragment.IconsFragmentInjector;
import com.talsano.widget.fragment.ThemeDetailWidgetInjector;
import com.talsano.widget.fragment.WidgetsFragmentInjector;
import com.talsano.widget.fragment.WidgetsListFragmentInjector;

public abstract class FragmentBindings implements IconsFragmentInjector,
    ThemeDetailWidgetInjector,
    WidgetsFragmentInjector,
    WidgetsListFragmentInjector,
    dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint,
    dagger.hilt.android.components.FragmentComponent,
    dagger.hilt.internal.GeneratedComponent{
}
