package com.syvefen.readerscalendar.ui

/** A link to [uri] over the characters from [start] to [end] of some text. */
data class Link(val start: Int, val end: Int, val uri: String)
