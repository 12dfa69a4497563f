package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence

/** A timed occurrence placed on the day, in minutes-from-midnight, with overlap-lane info. */
internal class Placed(
    val o: Occurrence,
    val startMin: Int,
    val endMin: Int,
    val endsSameDay: Boolean = true,
    var lane: Int = 0,                 // side-by-side lane when events overlap
    var lanes: Int = 1,                //   …out of this many lanes at that moment
) {
    // start plus the occurrence's full duration, in minutes
    val realEndMin: Int get() = startMin + ((o.end - o.begin) / 60_000L).toInt()
}
