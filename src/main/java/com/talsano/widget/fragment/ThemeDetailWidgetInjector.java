package com.talsano.widget.fragment;

/** Member injector for {@link ThemeDetailWidgetFragment}. */
public interface ThemeDetailWidgetInjector {
    /**
     * The generated component implements this to assign the fragment's injected fields.
     */
    void injectThemeDetailFragment(ThemeDetailWidgetFragment fragment);
}
