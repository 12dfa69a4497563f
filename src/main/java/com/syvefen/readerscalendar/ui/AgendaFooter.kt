/*
 * The agenda's last row, a "more days" link that widens the loaded range by 60 days.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

import com.syvefen.readerscalendar.R

@Composable
internal fun LazyItemScope.AgendaFooter(
    typo: ReaderTypography,
    days: MutableIntState,
) {
    // AgendaScreen keys its load on this count, so raising it reloads the list.
    TextRow(
        stringResource(R.string.more_days),
        fontSize = typo.small,
        onClick = {
            days.intValue += 60
        })
}
