/*
 * Puts the nothing-planned text into the agenda list as a single small line.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.R

/** List item shown when nothing is planned. */
@Composable
internal fun LazyItemScope.AgendaEmptyMessage() {
    // rowPadH matches the padding of AgendaDayHeader, so this line lines up with the day headings.
    Small(
        stringResource(R.string.nothing_planned),
        Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
    )
}
