/*
 * Widget sizes, returned in order by the 2x2, 4x2 and 4x4 providers.
 */
package com.talsano.widget.model;

public enum WidgetSize {
    SMALL,
    MEDIUM,
    LARGE
}
