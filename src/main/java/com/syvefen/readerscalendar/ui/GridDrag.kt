package com.syvefen.readerscalendar.ui

import java.time.LocalDate

/** Live drag state for a calendar block (move or resize). */
internal data class GridDrag(
    val key: String,
    val day: LocalDate,      // source day
    val downY: Float,        // finger Y at gesture start
    val blockTop: Float,     // block top Y at gesture start
    val scrollAt: Int,       // viewport scroll at gesture start
    val dx: Float = 0f,      // live finger dx (movement)
    val dy: Float = 0f,      // live finger dy
    val resize: Boolean = false  // true if resizing
)
