package com.syvefen.readerscalendar.data

/** One iCalendar content line: its name, its parameters and its value. */
data class Prop(val name: String, val params: Map<String, String>, val value: String)
