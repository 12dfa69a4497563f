package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Occurrence

/** The occurrence that follows this one, skipping hidden calendars. */
internal suspend fun nextOccurrence(app: App, details: EventDetails, hidden: Set<Long>): Occurrence? =
    app.calendars.next(details, hidden)
