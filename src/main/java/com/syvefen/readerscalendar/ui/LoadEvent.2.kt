package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.EventDetails

/** Loads the event instance with the given id and begin time. */
private suspend fun loadEvent(app: App, id: Long, begin: Long): EventDetails? =
    app.calendars.event(id, begin)
