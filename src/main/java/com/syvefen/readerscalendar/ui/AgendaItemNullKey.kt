/*
 * Key function that ignores its argument and always returns null.
 */
package com.syvefen.readerscalendar.ui

private object AgendaItemNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
