package com.talsano.shortcut.app.icons.fragment;

/**
 * Fragment injector of the icons screens; they have no injected fields. Hilt_ChangeIconFragment
 * casts its component to this type.
 */
public interface IconsFragmentInjector {
    void injectNoFields();
}
