/*
 * Measurement scope that provides density and a nullable layout direction.
 */
package androidx.compose.ui.layout

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

interface IntrinsicMeasureScope : Density {
    val layoutDirection: LayoutDirection?
}
