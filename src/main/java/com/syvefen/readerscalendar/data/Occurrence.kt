/*
 * Holds one event instance with epoch-millisecond bounds, and maps its start to a local date in
 * the system zone for grouping.
 */
package com.syvefen.readerscalendar.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Une occurrence d’événement sur une période (bornée, instanciée). */
data class Occurrence(
    val eventId: Long,
    val calendarId: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String?,
    val color: Int = 0,
) {
    /** Date locale de début (pour clés / regroupements). */
    val date: LocalDate get() = Instant.ofEpochMilli(begin).atZone(ZoneId.systemDefault()).toLocalDate()
    /**
     * Joining the event id and start, e.g. 7-1700000000000, keeps repeated occurrences apart.
     */
    val key: String get() = "$eventId-$begin"
}
