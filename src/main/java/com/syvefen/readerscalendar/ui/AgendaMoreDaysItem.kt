package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

import com.syvefen.readerscalendar.R

/**
 * "More days" row, extending the shared day count held by the caller.
 */
private class AgendaMoreDaysItem(
private val typo: ReaderTypography,
private val days: MutableIntState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        TextRow(
            stringResource(R.string.more_days),
            style = typo.small,
            onClick = {
                days.intValue += 60
            })
    }
}
