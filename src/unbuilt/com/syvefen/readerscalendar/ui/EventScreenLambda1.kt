package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.MutableState

// Defers a call into the event screen's handler with the captured values.
class EventScreenLambda1(
    val flag: Boolean,
    val nav: Nav,
    val id: Long,
    val state: MutableState<*>
) : () -> Any? {
    /**
     * Runs eventScreenLambda only when invoked, with the values captured at construction rather
     * than current ones.
     */
    override fun invoke() = eventScreenLambda(flag, nav, id, state)
}
