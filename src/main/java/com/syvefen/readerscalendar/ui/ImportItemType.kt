/*
 * Gives every import item the same null content type, still indexing the list so an out-of-range
 * index throws.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.IcsEvent

private class ImportItemType(private val items: List<IcsEvent>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
