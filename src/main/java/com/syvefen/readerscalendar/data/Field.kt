package com.syvefen.readerscalendar.data

/**
 * The attributes a change can name.
 */
enum class Field { TITLE, DAY, CALENDAR, LOCATION, DESCRIPTION, REMINDER, REPEAT }
