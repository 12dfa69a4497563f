package com.syvefen.readerscalendar.data

/** A tool failure carrying a message describing what went wrong. */
class ToolError(message: String) : Exception(message)
