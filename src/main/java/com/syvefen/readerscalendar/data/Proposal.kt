package com.syvefen.readerscalendar.data

import java.time.LocalDateTime

/**
 * A change the assistant asks the user to confirm: a deletion or an edit of the event it names,
 * with the [scope] of a repeating one (null when the event does not repeat).
 */
data class Proposal(
    val delete: Boolean,
    val scope: Scope?,
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
    val calendar: String,
    val changes: List<Change>,
)
