package com.syvefen.readerscalendar.data

import java.time.LocalDateTime

/**
 * One event as the screens and the assistant edit it. [repeat] is the summary [repeatOf] gives of
 * [rrule]; a null [reminderMinutes] means no reminder.
 */
data class EventDetails(
    val id: Long = 0,
    val calendarId: Long = 0,
    val title: String = "",
    val allDay: Boolean = false,
    val start: LocalDateTime = LocalDateTime.now().withSecond(0).withNano(0),
    val end: LocalDateTime = start.plusHours(1),
    val location: String = "",
    val description: String = "",
    val reminderMinutes: Int? = null,
    val repeat: String = "",
    val rrule: String = "",
    val writable: Boolean = true,
)
