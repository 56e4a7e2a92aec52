/*
 * Base application that owns the app-wide component and injects the application at startup. The
 * supplier builds an AppComponent around an ApplicationContextModule for this application when
 * componentManager first needs it. onCreate uses that component before the platform's onCreate
 * runs.
 */
package com.talsano.shortcut;

import android.app.Application;

import androidx.annotation.CallSuper;

public abstract class ShortCutBaseApplication extends Application implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    public final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
            new dagger.hilt.android.internal.managers.ApplicationComponentManager(new dagger.hilt.android.internal.managers.ComponentSupplier() {
                @Override
                public Object get() {
                    return new AppComponent(new dagger.hilt.android.internal.modules.ApplicationContextModule(ShortCutBaseApplication.this));
                }
            });
    
    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }
    
    @CallSuper
    @Override
    public void onCreate() {
        // The cast requires the component to implement ApplicationInjector. Injecting before
        // super.onCreate means fields are set before any subclass code that follows its own super
        // call.
        ApplicationInjector injector = (ApplicationInjector) generatedComponent();
        // fails fast when the subclass is not ShortCutApplication
        ShortCutApplication application = (ShortCutApplication) this;
        injector.injectApplication();
        super.onCreate();
    }
}
