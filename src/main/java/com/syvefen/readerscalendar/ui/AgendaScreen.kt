/*
 * The agenda, the base of the screen stack: the coming days' occurrences grouped by day, loaded
 * off the main thread and reloaded when the data version, the day count or the hidden calendars
 * change. In landscape the month grid (AgendaScreenBody) sits beside the list (AgendaScreenContent).
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId

/** The coming 60 days, widened by 60 at each "more days". */
@Composable
fun AgendaScreen(nav: Nav, app: App) {
    val settings by app.prefs.settings.collectAsState()
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now()
    val landscape = isLandscape()
    val days = remember { mutableIntStateOf(60) }
    val menuOpen = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Read again on each data version, which the permission answer bumps.
    val permitted = remember(nav.version) { app.calendars.hasPermission() }
    // Without calendar access nothing is loaded and the list stays empty.
    val occurrences by produceState(emptyList<Occurrence>(), nav.version, days.intValue, settings.hiddenCalendars, permitted) {
        value = if (!permitted) emptyList()
        else withContext(Dispatchers.IO) { loadAgendaOccurrences(today, zone, app, days.intValue, settings) }
    }
    val byDay = remember(occurrences) { occurrences.groupBy { it.date }.toSortedMap() }

    // A date revealed by Nav.show scrolls its day header to the top: each earlier day takes its
    // header plus one row per occurrence.
    val revealed = nav.reveal?.date
    LaunchedEffect(revealed, byDay) {
        if (revealed != null && revealed in byDay) {
            listState.scrollToItem(byDay.headMap(revealed).values.sumOf { it.size + 1 })
        }
    }

    val content = AgendaScreenContent(
        landscape, today, nav, permitted, LocalTypo.current, LocalContext.current, listState, byDay,
        stringResource(R.string.today), stringResource(R.string.tomorrow), LocalColors.current,
        stringResource(R.string.all_day), menuOpen, days,
    )
    Page {
        if (landscape) {
            TwoPane(
                left = { AgendaScreenBody(today, nav, byDay.keys, LocalTypo.current, settings) },
                right = { content.Content() },
            )
        } else {
            content.Content()
        }
        if (menuOpen.value) {
            ViewsMenu(nav, app, onDismiss = { menuOpen.value = false }, extraItems = emptyList(), viewDate = today)
        }
    }
}
