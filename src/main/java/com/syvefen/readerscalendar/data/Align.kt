package com.syvefen.readerscalendar.data

/** Horizontal alignment of the text. */
enum class Align { LEFT, CENTER }
