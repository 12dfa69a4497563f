/*
 * Lays out the agenda screen as a column: a title bar, an optional permission prompt, a lazy list
 * of day headers and occurrence rows with a footer, and a new-event row. The list is built from
 * `byDay`, whose sorted keys put the days in ascending date order. Shared state arrives from
 * outside: `menuOpen` is set by the title action, and `days` is handed to the footer.
 */
package com.syvefen.readerscalendar.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.SortedMap

internal class AgendaScreenContent(
    private val landscape: Boolean,
    private val today: LocalDate,
    private val nav: Nav,
    private val permitted: Boolean,
    private val typography: ReaderTypography,
    private val context: Context,
    private val listState: LazyListState,
    private val byDay: SortedMap<LocalDate, List<Occurrence>>,
    private val todayLabel: String,
    private val tomorrowLabel: String,
    private val colors: ReaderColors,
    private val allDayText: String,
    private val menuOpen: MutableState<Boolean>,
    private val days: MutableIntState,
) {
    @Composable
    fun Content() {
        Column(Modifier.fillMaxSize()) {
            // In landscape a fixed agenda label is shown. Otherwise the month and year are
            // formatted in the default locale, lowercased, and followed by a down marker. Tapping
            // the title opens the month view for today's month.
            val monthTitle = if (landscape) stringResource(R.string.agenda)
            else today.format(DateTimeFormatter.ofPattern("LLLL yyyy")).lowercase(Locale.ROOT) + "  ▾"
            ScreenTitle(monthTitle, onBack = null, action = "⋯",
                onAction = { menuOpen.value = true },
                onTitleClick = { nav.push(Screen.Month(YearMonth.from(today))) })

            // The permission row asks only when the context is MainActivity; in any other context
            // tapping it does nothing.
            if (!permitted) {
                TextRow(stringResource(R.string.permission_needed), fontSize = typography.title,
                    onClick = { if (context is MainActivity) context.askPermission() })
            }

            LazyColumn(Modifier.weight(1f), state = listState,
                contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp)) {
                // The empty message appears only with permission granted, so a denied state shows
                // just the prompt and the footer.
                if (permitted && byDay.isEmpty()) {
                    item { AgendaEmptyMessage() }
                }
                byDay.forEach { (day, items) ->
                    item(key = "d$day") { AgendaDayHeader(day, today, todayLabel, tomorrowLabel, nav, colors) }
                    // NoContentType returns null for every occurrence, so all rows share a single
                    // content type.
                    items(items.size, key = { items[it].key }, contentType = { NoContentType(items[it]) }) { index ->
                        AgendaItemContent(items, allDayText, nav).run { Content(index) }
                    }
                }
                // The footer is always the last item, even when the list is empty, and it receives
                // the mutable day count.
                item { AgendaFooter(typography, days) }
            }
            Rule()
            TextRow(stringResource(R.string.new_event), fontSize = typography.title, onClick = { nav.push(Screen.Edit(0, today)) })
            // An empty box padded by the navigation bar insets keeps the new-event row above the
            // system bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}
