package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.IcsEvent
import kotlinx.coroutines.CoroutineScope

/** The calendars already holding the file's events, in order; empty if the lookup fails. */
private suspend fun CoroutineScope.holdEvents(app: App, events: List<IcsEvent>): List<CalendarInfo> =
    runCatching { app.calendars.holding(events.map { it.details }) }.getOrElse { emptyList() }
