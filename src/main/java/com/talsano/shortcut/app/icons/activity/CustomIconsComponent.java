/*
 * Injection hook with no arguments, called by the custom icons activity's generated base.
 */
package com.talsano.shortcut.app.icons.activity;

public interface CustomIconsComponent {

	void inject();
}
