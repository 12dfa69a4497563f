/*
 * Loads an event by id, passing begin as the instance start except for SERIES scope, which always
 * passes 0.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Scope

suspend fun loadEvent(app: App, id: Long, scope: Scope, begin: Long) = app.calendars.event(
        id = id,
        instanceBegin = if (scope == Scope.SERIES) 0 else begin,
    )

/** Loads the event instance with the given id and begin time. */
suspend fun loadEvent(app: App, id: Long, begin: Long): EventDetails? =
    app.calendars.event(id, begin)
