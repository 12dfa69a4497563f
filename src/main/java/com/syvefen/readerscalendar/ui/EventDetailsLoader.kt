/*
 * Fetches one event occurrence through the app's calendar source, by id and begin.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App

private suspend fun eventDetailsLoader(app: App, id: Long, begin: Long) =
    app.calendars.event(id, begin)
