/*
 * Fetches one event's details; for Scope.SERIES begin is passed as 0, so begin only counts for
 * other scopes.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Scope

private suspend fun loadEvent(
    app: App,
    id: Long,
    scope: Scope,
    begin: Long
): EventDetails =
    app.calendars.event(id, if (scope == Scope.SERIES) 0L else begin)
