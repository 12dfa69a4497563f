package com.syvefen.readerscalendar.data

/** Text size setting for the UI. */
enum class TextSize { SMALL, MEDIUM, LARGE }
