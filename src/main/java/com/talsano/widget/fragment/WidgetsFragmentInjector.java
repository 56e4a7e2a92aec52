package com.talsano.widget.fragment;

/** Member injector for {@link WidgetsFragment}. */
public interface WidgetsFragmentInjector {
    /**
     * The generated component implements this to assign the fragment's injected fields.
     */
    void injectWidgetsFragment(WidgetsFragment fragment);
}
