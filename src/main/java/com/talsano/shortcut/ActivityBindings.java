/*
 * Combines the activity-scoped injector interfaces listed here with Hilt's activity component and
 * its entry points, as one abstract type, so one component object can serve all of them.
 */
package com.talsano.shortcut;

import com.talsano.shortcut.app.detail.ThemeDetailComponent;
import com.talsano.shortcut.app.icons.activity.CustomIconsComponent;
import com.talsano.shortcut.app.icons.activity.IconDetailComponent;
import com.talsano.shortcut.app.vip.VipInjector;
import com.talsano.widget.activity.EditWidgetInjector;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Hilt_MainActivity casts its activity component to MainActivityInjector, one of the interfaces
 * listed here, so a component of this type satisfies that cast.
 */
public abstract class ActivityBindings implements
    MainActivityInjector,
    ThemeDetailComponent,
    CustomIconsComponent,
    IconDetailComponent,
    VipInjector,
    EditWidgetInjector,
    dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
    dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    dagger.hilt.android.components.ActivityComponent,
    dagger.hilt.internal.GeneratedComponent{
}
