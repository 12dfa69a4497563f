/*
 * Emits the body's pieces in call order, leaving layout to the caller; each piece is guarded by
 * its own blank check.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.data.EventDetails

/**
 * The event body: the location as a link to its place, then the description.
 * A dash stands in when both are blank.
 */
@Composable
internal fun eventBody(
    details: EventDetails,
    typography: ReaderTypography,
    colors: ReaderColors
) {
    if (details.location.isNotBlank()) {
        LinkedText(
            details.location,
            fontSize = typography.title,
            uri = placeUri(details.location)
        )
        // The rule belongs to the location branch, so a blank location draws no divider above the
        // description.
        Rule(modifier = Modifier.padding(vertical = 14.dp))
    }
    if (details.description.isNotBlank()) {
        // Looser line height for long-form text.
        LinkedText(details.description, fontSize = typography.title, lineHeightScale = 1.4f)
    }
    if (details.location.isBlank() && details.description.isBlank()) {
        Small("—", color = colors.rule)
    }
}
