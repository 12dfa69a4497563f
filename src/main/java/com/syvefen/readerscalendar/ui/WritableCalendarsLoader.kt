/*
 * Lists only calendars whose writable flag is set.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App

private suspend fun writableCalendarsLoader(app: App) =
    app.calendars.calendars().filter { it.writable }
