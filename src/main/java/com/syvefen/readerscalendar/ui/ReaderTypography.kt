/*
 * Bundles the font with one base size. The small, title and big sizes are recomputed from tile on
 * each read, so changing tile rescales all text.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/**
 * The app's typography; the other sizes are scaled from [tile].
 */
data class ReaderTypography(
    val family: FontFamily,
    val weight: FontWeight,
    val tile: TextUnit,
    val alignLeft: Boolean,
) {
    /**
     * With tile at 20.sp: small is 12.4.sp, title 16.sp, big 44.sp.
     */
    val small: TextUnit get() = tile * 0.62f
    val title: TextUnit get() = tile * 0.80f
    val big: TextUnit get() = tile * 2.20f
    val textAlign: TextAlign get() = if (alignLeft) TextAlign.Start else TextAlign.Center
}
