package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Consumes the initial down and waits for a long press before dragging; a release before that
 * counts as a tap. [onDrag] gets the offset accumulated since the drag started, [onDrop] whether
 * the drag ended normally.
 */
internal suspend fun AwaitPointerEventScope.dragAfterLongPressScope(onTap: () -> Unit,
                                                                    onStart: (Offset) -> Unit,
                                                                    onDrop: (completed: Boolean) -> Unit,
                                                                    onDrag: (Offset) -> Unit) {
    // Consuming the down keeps parent gestures such as scrolling from also handling this pointer.
    val down = awaitFirstDown()
    down.consume()
    val long = awaitLongPressOrCancellation(down.id)
    // A null result means the pointer was released or cancelled before the long-press timeout.
    if (long == null) {
        val up = currentEvent.changes.firstOrNull { it.id == down.id }
        // Only an unconsumed release counts as a tap, so a cancelled gesture or one taken by
        // another handler fires nothing.
        if (up != null && !up.pressed && !up.isConsumed) {
            up.consume()
            onTap()
        }
        return
    }
    onStart(long.position)
    // Offset accumulates from the long-press position, so onDrag receives the total movement, not
    // per-event deltas.
    var total = Offset.Zero
    val finished = drag(long.id) { c ->
        total += c.positionChange()
        c.consume()
        onDrag(total)
    }
    // A false result means the pointer was cancelled mid-drag, so callers should revert instead of
    // committing.
    onDrop(finished)
}
