/*
 * Returns only the app's calendars whose writable flag is set, keeping their order.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo

suspend fun writableCalendars(app: App): List<CalendarInfo> =
    app.calendars.calendars().filter { it.writable }
