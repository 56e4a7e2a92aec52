/*
 * Provider for the 2x2 widget that only overrides getWidgetSize, reporting SMALL, and inherits
 * everything else from BaseWidgetProvider.
 */
package com.talsano.widget.provider;

import androidx.compose.runtime.internal.StabilityInferred;

import com.talsano.widget.model.WidgetSize;

/**
 * 2x2 App Widget
 */
@StabilityInferred(parameters = 0)
public final class Widget2x2Provider extends BaseWidgetProvider {
    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.SMALL;
    }
}
