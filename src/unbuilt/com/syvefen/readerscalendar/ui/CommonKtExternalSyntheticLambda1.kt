/*
 * Stores ten arguments as fields so that a later call with a Composer and a flag value can pass
 * all of them, unchanged and in their original order, to restartText.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restarts the text composable with the arguments it was first called with. */
class `CommonKt$$ExternalSyntheticLambda1`(
    val text: String,
    val modifier: Modifier,
    val color: Long,
    val fontSize: Long,
    val style: Int,
    val maxLines: Int,
    val width: Float,
    val bold: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The stored changed value and the incoming changedFlags are both passed, with the
        // composer pair last, and restartText's result is returned.
        return restartText(
            text, modifier, color, fontSize, style, maxLines, width, bold, changed, defaults,
            composer, changedFlags,
        )
    }
}
