package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.State
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings
import com.syvefen.readerscalendar.data.forAnEvent

/**
 * The calendars the settings screen offers, filtered by forAnEvent against
 * the hidden calendars.
 */
private suspend fun settingsCalendars(app: App, settingsState: State<Settings>): List<CalendarInfo> =
    app.calendars.calendars().forAnEvent(settingsState.value.hiddenCalendars)
