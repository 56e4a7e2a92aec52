package com.talsano.shortcut.app.vip;

/**
 * Activity injector of VipActivity, which has no injected fields or dependencies.
 */
public interface VipInjector {
    void injectNoFields();

    void injectNoDependencies();
}
