package com.talsano.shortcut;

import android.app.Application;

import androidx.annotation.CallSuper;

public abstract class ShortCutBaseApplication extends Application implements a6.b_2 {
    public final dagger.hilt.android.internal.managers.d_2 componentManager =
            new dagger.hilt.android.internal.managers.d_2(new dagger.hilt.android.internal.managers.e_2() {});
    
    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }
    
    @CallSuper
    @Override
    public void onCreate() {
        // Injection runs before super.onCreate. Subclasses must call this method (CallSuper)
        // before relying on injected state.
        ApplicationInjector injector = (ApplicationInjector) generatedComponent();
        // fails fast when the subclass is not ShortCutApplication
        ShortCutApplication application = (ShortCutApplication) this;
        injector.injectApplication();
        super.onCreate();
    }
}
