/*
 * Adapts a per-calendar content-type function into an index-based one: position i yields
 * contentType(items[i]), so i must be a valid index.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.CalendarInfo

internal class CalendarsItemContentType(
    private val contentType: (CalendarInfo) -> Any?,
    private val items: List<CalendarInfo>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
