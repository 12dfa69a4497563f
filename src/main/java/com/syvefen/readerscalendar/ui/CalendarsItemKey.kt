/*
 * Adapts a per-calendar key function into an index-based one: position i yields key(items[i]), so
 * i must be a valid index.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.CalendarInfo

internal class CalendarsItemKey(
    private val key: (CalendarInfo) -> Any,
    private val items: List<CalendarInfo>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
