/*
 * Renders one agenda row by index from a shared occurrence list, pairing the occurrence with a
 * click action remembered for that navigator and occurrence.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvefen.readerscalendar.data.Occurrence

internal class AgendaItemContent(
    private val items: List<Occurrence>,
    private val allDayText: String,
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val occurrence = items[index]
        // Keyed on both values, so the same action object is reused across recompositions until
        // the row's occurrence or the navigator changes.
        val onClick = remember(nav, occurrence) { AgendaOccurrenceAction(nav, occurrence) }
        OccurrenceRow(occurrence, allDayText, onClick)
    }
}
