package com.talsano.widget.fragment;

/** Member injector for {@link WidgetsListFragment}. */
public interface WidgetsListFragmentInjector {
    /**
     * The generated component implements this to assign the fragment's injected fields.
     */
    void injectWidgetsListFragment(WidgetsListFragment fragment);
}
