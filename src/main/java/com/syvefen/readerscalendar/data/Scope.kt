package com.syvefen.readerscalendar.data

/** How far a change to one occurrence of a repeating event reaches. */
enum class Scope { THIS, FOLLOWING, SERIES }
