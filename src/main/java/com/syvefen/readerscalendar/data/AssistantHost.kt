/*
 * Declares what the assistant needs from the screen hosting it: hidden calendars and defaults to
 * fill the gaps an instruction leaves, text for reminders, times and repeat rules, a suspending
 * confirmation before any change, and callbacks to report results and show a date.
 */
package com.syvefen.readerscalendar.data

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * What the screen hosting the assistant gives it, and what it gets back.
 */
interface AssistantHost {
    /** The calendars hidden from the views. */
    val hiddenCalendars: Set<Long>

    /** The user's usual reminder, for the instruction that gives none. */
    val defaultReminder: Int

    /** The calendar new events go to, for the instruction that names none. */
    val defaultCalendar: Long

    fun reminderText(minutes: Int?): String
    fun whenText(start: LocalDateTime, end: LocalDateTime, allDay: Boolean): String
    fun repeatText(rule: String): String

    /**
     * Asks the user to confirm a proposed change. Resumes once the user has decided: false is a
     * refusal.
     */
    suspend fun confirm(proposal: Proposal): Boolean

    /** Reports what was done. */
    fun did(done: Done)

    fun show(date: LocalDate, view: String)
}
