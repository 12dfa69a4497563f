/*
 * Wraps a Mover's move method as a three-argument function value that takes an occurrence and two
 * ints, forwards each call, and returns its Boolean result.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence
import kotlin.jvm.internal.FunctionReferenceImpl

class DayScreenMove(
    private val mover: Mover,
) : FunctionReferenceImpl(
    3,
    mover,
    Mover::class.java,
    "move",
    "move(Lcom/syvefen/readerscalendar/data/Occurrence;II)Z",
    0,
),
    Function3<Occurrence, Int, Int, Boolean> {

    override fun invoke(
        p0: Occurrence,
        p1: Int,
        p2: Int,
    ): Boolean = mover.move(p0, p1, p2)
}
