package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo

/** All calendars known to the calendar store, for the event screen. */
internal suspend fun eventCalendars(app: App): List<CalendarInfo> =
    app.calendars.calendars()
