/*
 * Suspending fetch of the app's calendar list, so it must be called from a coroutine.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App

/**
 * Returns whatever the calendar source lists, hidden calendars included, since hiding is applied
 * per row.
 */
suspend fun loadCalendars(app: App) = app.calendars.calendars()
