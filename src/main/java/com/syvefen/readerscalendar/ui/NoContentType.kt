package com.syvefen.readerscalendar.ui

// Default content type for list items: none.
internal object NoContentType : (Any) -> Nothing? {
    /**
     * Always returns null, whatever the item.
     */
    override fun invoke(item: Any): Nothing? = null
}
