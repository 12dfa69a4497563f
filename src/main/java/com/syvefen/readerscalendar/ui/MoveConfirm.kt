package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R

/** A [Mover] kept for the screen, launching in the screen's coroutine scope. */
@Composable
internal fun rememberMover(nav: Nav, app: App): Mover {
    val scope = rememberCoroutineScope()
    return remember(nav, app) { Mover(app, nav, scope) }
}

/**
 * While [mover] holds a change to a repeating event, asks which of its occurrences it applies to.
 * Dismissing without a choice lets the mover put the dragged block back.
 */
@Composable
internal fun MoveConfirm(mover: Mover) {
    val p = mover.pending ?: return
    // The first occurrence has no "following" choice apart from the whole series.
    val first = remember(p) { mover.isFirst(p) }
    TextMenu(
        stringResource(if (p.resize) R.string.resize else R.string.move_confirm),
        scopeItems(first) { mover.apply(p, it) },
        onDismiss = { mover.dismiss() },
    )
}
