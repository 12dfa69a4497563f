/*
 * The calendars page: every calendar of the device with its account, read-only and default marks.
 * A tap hides a shown calendar or shows a hidden one; the hidden set lives in the settings, so
 * every view leaves those calendars out from then on.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CalendarsScreen(nav: Nav, app: App) {
    val settings by app.prefs.settings.collectAsState()
    val typo = LocalTypo.current
    val context = LocalContext.current
    BackHandler { nav.pop() }
    // Asked again when calendar data may have changed, such as after the permission answer.
    val permitted = remember(nav.version) { app.calendars.hasPermission() }
    // Hidden calendars stay in the list, so the load needn't restart when one is toggled.
    val calendars by produceState(emptyList<CalendarInfo>(), nav.version, permitted) {
        if (permitted) value = withContext(Dispatchers.IO) { loadCalendars(app) }
    }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.calendars), onBack = { nav.pop() })
            if (!permitted) {
                TextRow(stringResource(R.string.permission_needed), fontSize = typo.title,
                    onClick = { if (context is MainActivity) context.askPermission() })
            }
            Small(stringResource(R.string.calendars_help), Modifier.padding(horizontal = rowPadH, vertical = 8.dp))
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 4.dp, bottom = listBottom())) {
                items(
                    calendars.size,
                    key = CalendarsItemKey({ it.id }, calendars),
                    contentType = CalendarsItemContentType({ "calendar" }, calendars),
                ) { i ->
                    CalendarsItemContent(calendars, typo, app, settings).run { Content(i) }
                }
            }
        }
    }
}
