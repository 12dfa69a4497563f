package com.syvefen.readerscalendar.data

/** The user's settings. A negative [defaultReminderMinutes] means no reminder. */
data class Settings(
    val theme: ThemeMode = ThemeMode.DARK,
    val font: FontChoice = FontChoice.SERIF,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val haptics: Boolean = true,
    val colouredEvents: Boolean = false,
    val defaultView: DefaultView = DefaultView.AGENDA,
    val weekStartsMonday: Boolean = true,
    val hiddenCalendars: Set<Long> = emptySet(),
    val defaultCalendar: Long = 0,
    val defaultReminderMinutes: Int = 10,
)
