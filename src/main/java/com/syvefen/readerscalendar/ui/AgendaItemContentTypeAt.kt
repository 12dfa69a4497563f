/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.syvefen.readerscalendar.ui

private class AgendaItemContentTypeAt(
private val contentType: (Any?) -> Any?,
private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(
        items[index]
    )
}
