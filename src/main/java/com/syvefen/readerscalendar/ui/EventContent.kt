package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.data.EventDetails

/**
 * Lays out an event's head and body: side by side in landscape (45/55, each scrolling on its own),
 * otherwise one scrolling column with a rule between them when the body has something to show.
 */
@Composable
internal fun eventContent(
    colors: ReaderColors,
    head: @Composable () -> Unit,
    body: @Composable () -> Unit,
    details: EventDetails,
) {
    if (isLandscape()) {
        // Side by side: header on the left, body on the right.
        Row(Modifier.fillMaxSize()) {
            // The header gets 45% of the width and the body 55%. Each column scrolls on
            // its own.
            Column(
                Modifier
                    .weight(0.45f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = rowPadH, vertical = 20.dp),
            ) {
                head()
            }
            // A 1dp vertical divider in the theme's rule colour.
            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.rule))
            Column(
                Modifier
                    .weight(0.55f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = rowPadH, vertical = 20.dp),
            ) {
                body()
            }
        }
    } else {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = rowPadH, vertical = 20.dp),
        ) {
            head()
            // The separator appears only when location or description is non-blank, so an
            // event with neither shows no stray rule.
            if (details.location.isNotBlank() || details.description.isNotBlank()) {
                Rule(Modifier.padding(vertical = 14.dp))
            }
            body()
        }
    }
}
