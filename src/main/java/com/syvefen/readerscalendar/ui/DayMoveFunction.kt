/*
 * Wraps a Mover so callers can pass it around as a plain function of occurrence, top and bottom.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence

private class DayMoveFunction(
    private val mover: Mover
) : (Occurrence, Int, Int) -> Boolean {
    override fun invoke(
        occurrence: Occurrence,
        top: Int,
        bottom: Int
    ): Boolean = mover.move(occurrence, top, bottom)
}
