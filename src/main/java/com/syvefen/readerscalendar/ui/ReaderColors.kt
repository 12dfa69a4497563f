/*
 * Holds one screen's colours. Omitted inks fall back to fg or bg, so two colours are enough. The
 * derived shades below are recomputed from them on every read.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** A full-screen colour set. */
data class ReaderColors(
    val bg: Color,
    val fg: Color,
    val accent: Color = fg,     // highlight ink
    val onAccent: Color = bg,   // ink drawn ON an accent background
    val tile: Color = bg,       // pressed / today square fill
    val tile2: Color = bg,      // alternating row fill
    val press: Color = bg,      // per-style pressed-tile fill
    val tiles: Boolean = false, // ink tiles
) {
    val dim: Color get() = fg.copy(alpha = 0.55f)
    val rule: Color get() = fg.copy(alpha = 0.25f)
    /**
     * A background below mid-grey luminance counts as dark.
     */
    val isDark: Boolean get() = bg.luminance() < 0.5f
}
