package com.syvefen.readerscalendar.data

/** One attribute an edit changed: which one, and how it read before and after. */
data class Change(val field: Field, val old: String, val new: String)
