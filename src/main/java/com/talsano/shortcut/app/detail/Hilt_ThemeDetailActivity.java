package com.talsano.shortcut.app.detail;

import dagger.hilt.internal.GeneratedComponentManager;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import base.GemsBaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * Base for ThemeDetailActivity. Dependencies are injected at most once, when the activity's
 * context first becomes available.
 */
public abstract class Hilt_ThemeDetailActivity<Bind extends ViewBinding>
    extends GemsBaseActivity<Bind> implements GeneratedComponentManager {

  // Generated Component holder.
  private volatile ActivityComponentManager componentManager;

  // Lock for ensuring safe single creation of the component manager
  private final Object componentManagerLock = new Object();

  // Flag that indicates if we've injected the Hilt component dependencies.
  private boolean injected = false;

  public Hilt_ThemeDetailActivity() {
    super();
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Registered in the constructor so that inject() runs once the context exists, before subclass
    // code uses injected members.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(@NonNull Context context) {
        inject();
      }
    });
  }

  /** Returns the generated {@link ActivityComponentManager} implementation. */
  public GeneratedComponentManager componentManager() {
    return componentManagerImpl();
  }

  /**
   * Returns the implementation of the Hilt component managing the dependencies of this activity.
   */
  public final ActivityComponentManager componentManagerImpl() {
    // Double-checked locking. The volatile field publishes the finished instance to other threads,
    // and createComponentManager() runs at most once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates the component manager. This method can be overridden by classes that
   * extend this one.
   */
  @NonNull
  public ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  /**
   * Provides the generated component for this class.
   */
  @Override
  public final Object generatedComponent() {
    return componentManagerImpl().generatedComponent();
  }

  @NonNull
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The superclass factory is handed to the wrapper rather than discarded.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  public void inject() {
    // The flag is set before injecting, so repeated calls do nothing. The cast throws
    // ClassCastException unless this is a ThemeDetailActivity.
    if (!injected) {
      injected = true;
      ((ThemeDetailComponent) generatedComponent()).inject((ThemeDetailActivity) this);
    }
  }
}
