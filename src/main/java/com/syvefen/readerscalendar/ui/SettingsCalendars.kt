package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings
import com.syvefen.readerscalendar.data.forAnEvent

/**
 * The calendars the settings screen offers, filtered by forAnEvent against
 * the hidden calendars.
 */
internal suspend fun settingsCalendars(app: App, settings: Settings): List<CalendarInfo> =
    app.calendars.calendars().forAnEvent(settings.hiddenCalendars)
