/*
 * Injection hook with no arguments, called by the icon detail activity's generated base.
 */
package com.talsano.shortcut.app.icons.activity;

public interface IconDetailComponent {

    void inject();
}
