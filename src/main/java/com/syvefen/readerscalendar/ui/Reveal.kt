package com.syvefen.readerscalendar.ui

import java.time.LocalDate
import java.time.LocalTime

/** A date, and optionally a time on it, to reveal. */
data class Reveal(val date: LocalDate, val time: LocalTime?)
