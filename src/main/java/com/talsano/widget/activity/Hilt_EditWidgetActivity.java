/*
 * Base for EditWidgetActivity that lets Hilt inject its fields once a context exists. The
 * constructor registers a context-available listener that calls inject. inject gets the generated
 * component from the lazily built ActivityComponentManager, casts it to EditWidgetInjector and
 * passes this activity. generatedComponent and componentManager share that one manager, and the
 * default ViewModel factory is wrapped by Hilt's activity factory.
 */
package com.talsano.widget.activity;

import dagger.hilt.internal.GeneratedComponentManager;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import base.GemsBaseActivity;

public abstract class Hilt_EditWidgetActivity<Bind extends ViewBinding> extends GemsBaseActivity<Bind> implements GeneratedComponentManager {
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    /**
     * Guards inject so that members are injected only once, even if the listener fires again.
     */
    private boolean injected = false;

    public Hilt_EditWidgetActivity() {
        _initHiltInternal();
    }

    private void _initHiltInternal() {
        addOnContextAvailableListener(
                new OnContextAvailableListener() {
                    @Override
                    public void onContextAvailable(Context context) {
                        inject();
                    }
                });
    }

    public GeneratedComponentManager componentManager() {
        return getComponentManager();
    }

    public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
        // The volatile field lets later reads skip the lock, and the second check inside the lock
        // stops two threads from each building a manager.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    public dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    public void inject() {
        if (!injected) {
            // The flag is set before injecting, so a re-entrant call made during injection returns
            // at once.
            injected = true;
            ((EditWidgetInjector) generatedComponent()).injectActivity(((EditWidgetActivity) this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(
                this, super.getDefaultViewModelProviderFactory());
    }
}
