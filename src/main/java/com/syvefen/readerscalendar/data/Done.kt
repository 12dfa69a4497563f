package com.syvefen.readerscalendar.data

import java.time.LocalDateTime

/**
 * One thing finished: what was done, its title, when it started and ended, and whether it took
 * the whole day.
 */
data class Done(
    val verb: String,
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
)
