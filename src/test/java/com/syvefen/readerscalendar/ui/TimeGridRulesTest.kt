/*
 * Checks two time-grid rules with no UI: the lane placement of overlapping blocks and the first
 * day of a date's week under either setting.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeGridRulesTest {
    /**
     * The occurrence holds zeros and blanks because only start and end take part in lane
     * placement.
     */
    private fun placed(start: Int, end: Int) = Placed(Occurrence(0, 0, "", 0, 0, false, null), start, end)

    @Test fun overlappingBlocksShareLanesWithinTheirCluster() {
        val a = placed(540, 600); val b = placed(570, 630); val c = placed(600, 660)
        // A longer block starting with another takes the lower lane; one starting at the cluster's
        // end starts a cluster of its own.
        val long = placed(700, 800); val short = placed(700, 720); val after = placed(800, 830)
        // The blocks are passed out of order, so placeLanes has to order them itself. b overlaps
        // both a and c, so all three form one cluster of two lanes, and c takes lane 0 again once
        // a has ended.
        placeLanes(listOf(c, b, a, short, long, after))
        assertEquals(listOf(0 to 2, 1 to 2, 0 to 2), listOf(a, b, c).map { it.lane to it.lanes })
        assertEquals(listOf(0 to 2, 1 to 2, 0 to 1), listOf(long, short, after).map { it.lane to it.lanes })
    }

    @Test fun weeksStartOnMondayOrSunday() {
        val wednesday = LocalDate.of(2025, 3, 5); val sunday = LocalDate.of(2025, 3, 9)
        // Both dates are known by their names. For the Wednesday, the Monday week starts two days
        // earlier and the Sunday week three days earlier. The Sunday belongs to the Monday week
        // that began six days before it.
        assertEquals(LocalDate.of(2025, 3, 3), weekStart(wednesday, true))
        assertEquals(LocalDate.of(2025, 3, 2), weekStart(wednesday, false))
        assertEquals(LocalDate.of(2025, 3, 3), weekStart(sunday, true))
        assertEquals(sunday, weekStart(sunday, false))
    }
}
