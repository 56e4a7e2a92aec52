/*
 * Combines Hilt's view-model component with the entry point that supplies view-model factories, as
 * one abstract type.
 */
package com.talsano.shortcut;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

public abstract class ViewModelFactoryBase implements HiltViewModelFactory.ViewModelFactoriesEntryPoint,
    dagger.hilt.android.components.ViewModelComponent,
    dagger.hilt.internal.GeneratedComponent{
}
