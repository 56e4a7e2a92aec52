package com.talsano.shortcut;

import com.talsano.shortcut.app.detail.ThemeDetailComponent;
import com.talsano.shortcut.app.icons.activity.CustomIconsComponent;
import com.talsano.shortcut.app.icons.activity.IconDetailComponent;
import com.talsano.shortcut.app.vip.VipInjector;
import com.talsano.widget.activity.EditWidgetInjector;

import dagger.hilt.android.internal.managers.f_2;

/**
 * Collects the activity-level injector interfaces. Dropping MainActivityInjector from this list
 * would break the cast in Hilt_MainActivity.inject.
 */
public abstract class ActivityBindings implements
    MainActivityInjector,
    ThemeDetailComponent,
    CustomIconsComponent,
    IconDetailComponent,
    VipInjector,
    EditWidgetInjector,
    y5.a_2.a_3,
    dagger.hilt.android.internal.lifecycle.a_2,
    f_2.a_2,
    a6.a_2{
}
