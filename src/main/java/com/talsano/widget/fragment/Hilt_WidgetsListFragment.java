/*
 * Connects WidgetsListFragment, whose view binding is fixed to FragmentWidgetsListBinding, to
 * Hilt's dependency graph. onAttach wraps the attached context and then injects fields through
 * WidgetsListFragmentInjector. getContext and onGetLayoutInflater return wrapped contexts, so
 * inflated views resolve dependencies from the same component. A single component manager is built
 * lazily and serves both injection and generatedComponent.
 */
package com.talsano.widget.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;
import base.GemsBaseFragment;
import com.talsano.shortcut.databinding.FragmentWidgetsListBinding;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Base for WidgetsListFragment. Its context wraps the host activity's component, and its fields are injected once,
 * when it is first attached.
 */
public abstract class Hilt_WidgetsListFragment extends GemsBaseFragment<FragmentWidgetsListBinding> implements GeneratedComponentManager<Object> {
  /**
   * Wrapper made from the first attached context and reused on every later attach.
   */
  private ContextWrapper componentContext;

  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initializeComponentContext();
    inject();
  }

  private void initializeComponentContext() {
    if (componentContext == null) {
      componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
    }
  }

  @Override
  public Context getContext() {
    // A null base context means the fragment is not attached, so null is returned rather than the
    // wrapper.
    if (super.getContext() == null) {
      return null;
    }
    initializeComponentContext();
    return componentContext;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return LayoutInflater.from(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  /**
   * The lock and the volatile field let only one manager exist even when two threads call this
   * first at the same time.
   */
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new FragmentComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    // Checked and set first, so a second onAttach of the same instance does not inject again.
    if (!injected) {
      injected = true;
      ((WidgetsListFragmentInjector) generatedComponent()).injectWidgetsListFragment((WidgetsListFragment) this);
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
