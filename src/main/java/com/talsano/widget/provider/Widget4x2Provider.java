/*
 * Provider for the 4x2 widget that only overrides getWidgetSize, reporting MEDIUM, and inherits
 * everything else from BaseWidgetProvider.
 */
package com.talsano.widget.provider;

import androidx.compose.runtime.internal.StabilityInferred;

import com.talsano.widget.model.WidgetSize;

/**
 * 4x2 App Widget
 */
@StabilityInferred(parameters = 0)
public final class Widget4x2Provider extends BaseWidgetProvider {
    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.MEDIUM;
    }
}
