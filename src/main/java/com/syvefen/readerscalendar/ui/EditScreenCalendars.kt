/*
 * Loads the calendars the event editor can choose from.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.State

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings
import com.syvefen.readerscalendar.data.forAnEvent

/**
 * Reads the hidden calendars once per call and passes them to forAnEvent.
 */
private suspend fun editScreenCalendars(app: App, settings: State<Settings>): List<CalendarInfo> {
    return app.calendars.calendars().forAnEvent(settings.value.hiddenCalendars)
}
