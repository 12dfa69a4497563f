package com.syvefen.readerscalendar.data

/** Outcome of executing a tool call.
 *  @param text the result text.
 *  @param isError true when the result reports an error rather than a success.
 */
class ToolResult(val text: String, val isError: Boolean = false)
