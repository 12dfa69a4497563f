/*
 * Wraps a Mover's resize method as a two-argument function value that takes an occurrence and an
 * int, forwards each call, and returns its Boolean result.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence
import kotlin.jvm.internal.FunctionReferenceImpl

class DayScreenResize(
    private val mover: Mover,
) : FunctionReferenceImpl(
    2,
    mover,
    Mover::class.java,
    "resize",
    "resize(Lcom/syvefen/readerscalendar/data/Occurrence;I)Z",
    0,
),
    Function2<Occurrence, Int, Boolean> {

    override fun invoke(p0: Occurrence, p1: Int): Boolean = mover.resize(p0, p1)
}
