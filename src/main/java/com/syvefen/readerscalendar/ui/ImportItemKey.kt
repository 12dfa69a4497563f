/*
 * Wraps a two-argument key function into a per-index key lookup over a list of import events.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.IcsEvent

private class ImportItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<IcsEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
