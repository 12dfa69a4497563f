package com.syvefen.readerscalendar.data

/** The reading typeface. */
enum class FontChoice { SERIF, SANS, MONO }
