/*
 * Draws one day column of a time grid and turns long-press drags on its event blocks into move and
 * resize requests. The class is built with the column's placed blocks and a set of shared states,
 * then invoked inside a BoxWithConstraints so `maxWidth` is the column width. A gesture writes a
 * GridDrag into `dragState`, which every block reads on each composition to work out its live
 * position or stretched end. On release, `landing` or `stretched` turns the final offset into a
 * snapped day and minute, which goes to `onMove` or `onResize`. If that callback accepts, the drag
 * is copied into `settledState`, so the block keeps showing where it landed.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.syvefen.readerscalendar.data.Occurrence
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Content of one day column in the time grid: hour rules, the event blocks with their
 * move and resize gestures, and the current-time line on today's column.
 */
internal class TimeGridContent(
        private val density: Density,
        private val colors: ReaderColors,
        private val hourHeight: Dp,
        private val placedList: List<Placed>,
        private val zone: ZoneId,
        private val compact: Boolean,
        private val onMove: ((Occurrence, Int, Int) -> Boolean)?,
        private val hourPx: Float,
        private val onEvent: (Occurrence) -> Unit,
        private val tick: () -> Unit,
        private val day: LocalDate,
        private val scroll: ScrollState,
        private val edgePx: Float,
        private val index: Int,
        private val shown: List<LocalDate>,
        private val onResize: ((Occurrence, Int) -> Boolean)?,
        private val today: LocalDate,
        private val dragState: MutableState<GridDrag?>,
        private val settledState: MutableState<GridDrag?>,
        private val blockSize: TextUnit,
        private val edgeState: MutableIntState,
        private val viewportHState: MutableIntState,
        private val formatter: DateTimeFormatter,
        private val single: Boolean,
) {
    /**
     * Runs as an extension on BoxWithConstraintsScope, so `maxWidth` is this column's width; it
     * serves as the lane width basis and as the step for moving a block across days.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val rule = colors.rule
        Canvas(Modifier.fillMaxSize()) {
            val step = hourHeight.toPx()
            // Draws 25 rules, one at 0:00 and one at every hour through 24:00, plus a vertical
            // rule on the left edge.
            for (h in 0..24) {
                val y = h * step
                drawLine(rule, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            drawLine(rule, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1f)
        }
        // Each block's geometry comes from its own placed entry plus the live or settled drag
        // that belongs to it.
        for (p in placedList) {
            // A live drag takes precedence over a settled one.
            val active = dragState.value ?: settledState.value
            
            // Only the block whose key matches, in the column where the gesture began, follows the
            // drag.
            val drag = active?.takeIf { it.key == p.o.key &&
                    it.day == day }
            
            // dy is the finger movement since the gesture started. While the drag is live, the
            // scroll since then is added so the block stays under the finger while the grid scrolls.
            val dy = if (drag != null) {
                // A settled drag already has the scroll change folded into its dy when it is
                // stored, so scroll is added only for the live drag; adding it again would shift
                // the block by the scroll distance twice.
                drag.dy + (
                        if (drag === dragState.value) scroll.value -
                                drag.scrollAt
                        else 0
                        )
            } else 0f
            // The visible state: dayIdx/displayed start are what the MOVE intent lands on, NOT raw drag
            // geometry.
            val (dayIdx, displayed) = if (drag == null || drag.resize) {
                // With no drag, or during a resize, the block stays in its own column at its
                // placed start.
                Pair(0, p.startMin)
            } else {
                landing(maxWidthPx, index, shown, hourPx, p, drag, dy)
            }
            
            val stretched = if (drag != null && drag.resize) {
                stretched(hourPx, p, dy)
            } else null
            
            val top = hourHeight * (displayed / 60f)
            // While resizing, the drawn end is kept at least 25 minutes after the start, so a
            // block shrunk to its 15-minute minimum stays tall enough to grab.
            val displayedEnd = stretched?.let { maxOf(it, p.startMin + 25) }
                    ?: p.endMin
            // Height is measured from the placed start, so a block being moved keeps its height.
            val height = hourHeight * ((displayedEnd - p.startMin) /
                    60f)
            // Lanes share the column width minus a 2dp margin on each side; the x offset below
            // starts at that 2dp.
            val slotW = (maxWidth - 4.dp) / p.lanes
            val lineHeight = with(density) { (blockSize * 1.15f).toDp() }
            // Counts the lines that fit after about 5dp of padding. For example, a 60dp block with
            // a 14dp line height gives (55/14).toInt() = 3 lines, and the result is never below 1.
            var textLines = ((height - 5.dp) / lineHeight).toInt().coerceAtLeast(1)
            // At rest, this is the event's real begin time in `zone`; while dragging, it is the
            // snapped start minute.
            val time = if (drag == null) Instant.ofEpochMilli(p.o.begin)
                    .atZone(zone).toLocalTime()
            else LocalTime.ofSecondOfDay(displayed * 60L)
            // The time line needs room for two lines; in compact mode it only shows while dragging.
            val showTime = !(compact && drag == null || textLines < 2)
            val slotIsWide = slotW >= 44.dp
            // Resize handle: at most 14dp and never more than 40% of the block's height.
            val handle = minOf(14.dp, hourHeight * ((p.endMin - p.startMin) / 60f) * 0.4f)
            val handlePx = with(density) { handle.toPx() }
            val movement = if (onMove != null) {
                Modifier.pointerInput(listOf(p, maxWidthPx, hourPx)) { awaitEachGesture { dragAfterLongPressScope(onTap = {
                    onEvent(p.o)
                }, onStart = { start ->
                    tick()
                    edgeState.intValue = 0
                    dragState.value = GridDrag(
                        p.o.key, day, start.y,
                        hourPx * (p.startMin/ 60f),
                        scroll.value)
                }, onDrag = { e ->
                    val g = dragState.value
                    if (g != null) {
                        // Stores the gesture's offset from its start point; blocks read it on
                        // their next composition.
                        dragState.value = g.copy(dx = e.x, dy = e.y)
                        // Where the block's top sits in the viewport decides the edge flag.
                        val y = g.blockTop + g.downY + e.y - g.scrollAt
                        // Set to -1 when that position is within edgePx of the top, 1 when within
                        // edgePx of the bottom, and 0 otherwise.
                        edgeState.intValue = when {
                            y < edgePx -> -1
                            y > viewportHState.intValue - edgePx -> 1
                            else -> 0
                        }
                    }
                }, onDrop = { completed ->
                    val g = dragState.value
                    dragState.value = null
                    edgeState.intValue = 0
                    if (g != null && completed) {
                        // Adds the scroll change since the start, so the landing spot matches what
                        // the block showed while dragging.
                        val gy = g.dy + scroll.value - g.scrollAt
                        val (sd, sm) = landing(maxWidthPx, index, shown,
                            hourPx, p, g, gy)
                        
                        // `onMove` is called only if the day or the snapped start differs; a drag
                        // back to the start makes no call.
                        if ((sd != 0 || sm != p.startMin) &&
                            onMove(p.o, sd, sm - p.startMin)
                        ) {
                            // The block is kept at the landing spot only if `onMove` returned
                            // true; otherwise it falls back to its placed position.
                            settledState.value = g.copy(dy = gy)
                        }
                    }
                }) } }
            } else Modifier.noRippleClickable { onEvent(p.o) }
            // Only a block that ends on this day gets a resize handle at its bottom.
            val resize = if (onResize != null && p.endsSameDay &&
                (drag == null || drag.resize)
            ) Modifier.pointerInput(listOf(p, hourPx, handlePx)) { awaitEachGesture { dragAfterLongPressScope(onTap = {
                onEvent(p.o) }, onStart = { start ->
                tick()
                edgeState.intValue = 0
                dragState.value = GridDrag(
                    p.o.key, day, start.y,
                    p.endMin / 60f * hourPx - handlePx,
                    scroll.value, resize = true)
            }, onDrag = { e ->
                val g = dragState.value
                if (g != null) {
                    dragState.value = g.copy(dx = e.x, dy = e.y)
                    val y = g.blockTop + g.downY + e.y - g.scrollAt
                    edgeState.intValue = when {
                        y < edgePx -> -1
                        y > viewportHState.intValue - edgePx -> 1
                        else -> 0
                    }
                }
            }, onDrop = { completed ->
                val g = dragState.value
                dragState.value = null
                edgeState.intValue = 0
                if (g != null && completed) {
                    val gy = g.dy + scroll.value - g.scrollAt
                    val end = stretched(hourPx, p, gy)
                    // The change is passed as a minute delta from the real end, and only when the
                    // end actually moved.
                    if (end != p.realEndMin &&
                        onResize(p.o, end - p.realEndMin)) {
                        settledState.value = g.copy(dy = gy)
                    }
                }
            }) } } else null
            // End minute shown while dragging: where the end of the block lands right now.
            val draggedEnd = stretched ?: (displayed + p.realEndMin - p.startMin)
            val (bg, fg) = eventColors(p.o.color)
            // The x offset adds whole column widths for dayIdx, so a block being moved is drawn
            // over a neighbouring day column.
            Box(
                Modifier
                    .offset(x = 2.dp + slotW * p.lane + maxWidth *
                            dayIdx, y = top)
                    .width(slotW)
                    .height(height)
                    .padding(end = if (p.lane < p.lanes - 1) 1.dp else 0.dp, bottom = 1.dp)
                    .then(if (drag != null) Modifier.zIndex(1f)
                        .border(1.dp, colors.bg) else Modifier)
                    .background(bg)
                    .then(movement),
            ) {
                Column(Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .clipToBounds()
                ) {
                    // When the time line shows, the title gives up one of the counted lines for
                    // it.
                    T(p.o.title, Modifier, blockSize, fg, TextAlign.Start,
                        maxLines = if (showTime) textLines - 1 else
                            textLines, lineHeightScale = 1.15f, ellipsis = slotIsWide)
                    // While dragging, it shows the snapped start–end range; at rest, the start
                    // time, plus the location in single mode.
                    if (showTime) T(
                        if (drag != null) time.format(
                            formatter) + " – " + LocalTime.ofSecondOfDay(draggedEnd % 1440 * 60L).format(formatter)
                        else time.format(formatter) +
                                if (single && !p.o.location.isNullOrBlank()) " · ${p.o.location}" else "",
                        Modifier, blockSize, fg.copy(alpha = 0.7f), TextAlign.Start, maxLines = 1, lineHeightScale = 1.15f,
                        ellipsis = false)
                }
                // The resize handle sits over the bottom of the block.
                if (resize != null) {
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth().height(handle)
                            .then(resize),
                    ) {
                        // The small bar on the handle appears only while this block is being
                        // resized.
                        if (drag != null && drag.resize) {
                            Box(
                                Modifier
                                    .align(Alignment.Center)
                                    .width(16.dp)
                                    .height(2.dp).background(fg.copy(alpha = 0.6f)))
                        }
                    }
                }
            }
        }
        // The now line is drawn only in the column for `today`.
        if (day == today) {
            // Now line: a wider background-coloured stroke under the foreground one.
            val now = LocalTime.now()
            val fg = colors.fg
            val bg = colors.bg
            Canvas(Modifier.fillMaxSize()) {
                // Seconds since midnight become hours: 13:30 is 48600 s, which gives 13.5 hour
                // heights from the top.
                val y = hourHeight.toPx() * (now.toSecondOfDay() /
                        3600f)
                
                drawLine(bg, Offset(0f, y), Offset(size.width, y), strokeWidth = 4f)
                drawLine(fg, Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                // The dot at the left edge uses the same wider-background pattern as the line.
                drawCircle(bg, 6f, Offset(0f, y))
                drawCircle(fg, 4f, Offset(0f, y))
            }
        }
    }
    
    /** Day offset and start minute a move lands on, snapped to 15 minutes. */
    private fun landing(maxWidthPx: Float, index: Int, shown: List<LocalDate>,
                        hourPx: Float, p: Placed, drag: GridDrag, dy: Float): Pair<Int, Int> {
        // Drag width is rounded to whole columns, then clamped so the target stays inside `shown`.
        // At index 2 of 7 columns, a dx of 1.6 widths gives 2, within the range -2..4.
        val dayIdx = (drag.dx / maxWidthPx).roundToInt()
                .coerceIn(-index, shown.size - 1 - index)
        val minutes = dy / hourPx * 60
        // A drag under 5 minutes keeps the original start unsnapped. Otherwise the start is
        // snapped to 15 minutes and clamped so the whole block fits in the day. For example, with
        // hourPx 120, a dy of 50 is 25 minutes, and 610 + 25 = 635 snaps to 630.
        val displayed = if (abs(minutes) < 5f) p.startMin else (((p.startMin +
                minutes) / 15).roundToInt() * 15).coerceIn(
            0, 1440 - min(p.endMin- p.startMin,
            1440))
        return dayIdx to displayed
    }
    
    /** End minute of a resize, snapped to 15 minutes. */
    private fun stretched(hourPx: Float, p: Placed, dy: Float): Int {
        val minutes = dy / hourPx * 60
        // Same 5-minute dead zone. The end is snapped to 15 minutes and kept between start + 15
        // and 1440. For example, a real end of 600 moved by -100 minutes gives 500/15 ≈ 33.3,
        // which rounds to 33 and gives 495.
        return if (abs(minutes) < 5f) p.realEndMin else (((p.realEndMin + minutes) / 15).roundToInt() *
                15).coerceIn(p.startMin + 15, 1440)
    }
}
