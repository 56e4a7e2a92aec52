/*
 * Measure scope that composes content for a slot and returns its measurables.
 */
package androidx.compose.ui.layout

import androidx.compose.runtime.Composable

interface SubcomposeMeasureScope : MeasureScope {
    fun subcompose(slotId: Any?, content: @Composable () -> Unit): List<Measurable?>?
}
