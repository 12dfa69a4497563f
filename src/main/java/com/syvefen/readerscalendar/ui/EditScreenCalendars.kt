/*
 * Loads the calendars an event can be put in.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings
import com.syvefen.readerscalendar.data.forAnEvent

/**
 * The writable calendars, hidden ones last, for the editor and the import.
 */
suspend fun loadCalendars(app: App, settings: Settings): List<CalendarInfo> {
    return app.calendars.calendars().forAnEvent(settings.hiddenCalendars)
}
