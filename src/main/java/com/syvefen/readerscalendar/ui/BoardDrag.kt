package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence
import java.time.LocalDate

/** In-flight board drag: which card, the day it started on, and the day it would be dropped on. */
internal data class BoardDrag(val o: Occurrence, val from: LocalDate, val target: LocalDate)
