/*
 * Fetches every calendar through the app's calendar source.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App

private suspend fun eventCalendarsLoader(app: App) = app.calendars.calendars()
