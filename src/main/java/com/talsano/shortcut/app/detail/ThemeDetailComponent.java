/*
 * Declares the injection entry point that receives a ThemeDetailActivity instance.
 */
package com.talsano.shortcut.app.detail;

public interface ThemeDetailComponent {

	void inject(ThemeDetailActivity activity);
}
