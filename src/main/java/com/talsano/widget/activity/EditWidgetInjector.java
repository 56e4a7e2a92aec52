/*
 * Contract that the generated component is cast to so it can inject an EditWidgetActivity.
 */
package com.talsano.widget.activity;

public interface EditWidgetInjector {
    void injectActivity(EditWidgetActivity activity);
}
