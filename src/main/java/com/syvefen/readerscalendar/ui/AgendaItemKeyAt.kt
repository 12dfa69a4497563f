/*
 * Applies the key function to the item at a given index.
 */
package com.syvefen.readerscalendar.ui

private class AgendaItemKeyAt(
private val key: (Any?) -> Any?,
private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(
        items[index]
    )
}
