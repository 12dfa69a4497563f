package com.syvefen.readerscalendar.data

/** A calendar of the user. */
data class CalendarInfo(val id: Long, val name: String, val account: String, val writable: Boolean)
