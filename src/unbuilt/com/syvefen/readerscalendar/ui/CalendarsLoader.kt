/*
 * Fetches the app's calendar list, suspending until the calendar source returns it.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo

private suspend fun loadCalendars(app: App): List<CalendarInfo> =
    app.calendars.calendars()
