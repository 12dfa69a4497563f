/*
 * Shared Compose building blocks for the app's screens: themed text, rules, rows, headers, a
 * bottom-sheet menu, a text prompt, a text field, gesture modifiers and a haptic tick. Most pieces
 * switch between a tiles look and a lines look by reading LocalColors.current.tiles. Two
 * composition locals shape that look: Side sets LocalCardEdges, cardMargins reads it, and tileCard
 * and TextRow apply it as card insets. TextMenu and TextPrompt draw their own tile and provide
 * LocalInTile as true, so the TextRows inside them drop their own cards, margins and rounding.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.R

/** Gaps and paddings. */
internal val rowPadH = 28.dp
internal val rowPadV = 20.dp
/**
 * A standalone tile row keeps its text at the same horizontal position as a lines-mode row. The
 * card inset (12.dp at a full edge) plus the inner padding rowPadH - tileGap (28 - 12 = 16.dp)
 * adds up to 28.dp, which equals rowPadH.
 */
internal val tileGap = 12.dp
internal val tileCorner = 18.dp

/** True inside an overlay sheet (menu, prompt) that already draws the tile background itself. */
internal val LocalInTile = compositionLocalOf { false }

/** Which horizontal edges of the current scope get a full card margin; see [cardMargins]. */
internal data class CardEdges(val start: Boolean = false, val end: Boolean = false)
/**
 * The default leaves both edges false. Outside any Side scope, cards therefore get half a gap, 12
 * / 2 = 6.dp, on each side.
 */
internal val LocalCardEdges = compositionLocalOf { CardEdges() }

/** Themed text; size, color and alignment default to the current [LocalTypo] and [LocalColors]. */
@Composable
internal fun T(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = LocalTypo.current.tile,
    color: Color = LocalColors.current.fg,
    textAlign: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = Int.MAX_VALUE,
    lineHeightScale: Float = 1.25f,
    ellipsis: Boolean = true,
) {
    // Weight and family always come from the theme. Size, color and alignment come from the
    // defaults above, which are evaluated at the call site, so callers can override them.
    val typo = LocalTypo.current
    // The line height scales with the chosen size: a 16.sp font with the default 1.25 scale gets
    // 20.sp lines.
    BasicText(
        text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = typo.weight,
            fontFamily = typo.family,
            textAlign = textAlign,
            lineHeight = fontSize * lineHeightScale,
        ),
        // Ellipsis mode also wraps softly; otherwise the text is clipped without wrapping.
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = ellipsis,
        maxLines = maxLines,
    )
}

/** Small caption (sublabels, headers, helper copy). */
@Composable
internal fun Small(text: String, modifier: Modifier = Modifier, color: Color = LocalColors.current.dim, maxLines: Int = 2, textAlign: TextAlign = LocalTypo.current.textAlign) =
    T(text, modifier, fontSize = LocalTypo.current.small, color = color, textAlign = textAlign, maxLines = maxLines)

/** A hairline rule. Falls back to a gap when the theme uses tiles instead of lines. */
@Composable
internal fun Rule(modifier: Modifier = Modifier, color: Color = LocalColors.current.rule) {
    // Tiles mode returns early with a 4.dp gap, so no line is drawn there. The passed modifier is
    // still applied to the spacer.
    if (LocalColors.current.tiles) { Spacer(modifier.height(4.dp)); return }
    // The rule is a full-width rectangle 1.dp tall, filled with color.
    Canvas(modifier.fillMaxWidth().height(1.dp)) { drawRect(color) }
}

/** Bottom padding for a scrolling list: [padding] plus the navigation-bar inset. */
@Composable
internal fun listBottom(padding: Dp = 24.dp): Dp =
    padding + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Restrict the enclosed rows' card margins to the given edges; see [CardEdges]. */
@Composable
internal fun Side(start: Boolean = true, end: Boolean = true, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalCardEdges provides CardEdges(start, end), content = content)

/**
 * Horizontal card insets for the current scope: a full [tileGap] on the edges marked in
 * [LocalCardEdges], half of it on the others.
 */
@Composable
internal fun cardMargins() =
    LocalCardEdges.current.let { side ->
        PaddingValues(
            start = if (side.start) tileGap else tileGap / 2,
            end = if (side.end) tileGap else tileGap / 2,
        )
    }

/**
 * Card styling for tiles themes: insets by [cardMargins] horizontally and [padVt] vertically, then
 * clips and fills. Leaves the modifier unchanged outside tiles mode or inside an overlay sheet.
 */
@Composable
internal fun Modifier.tileCard(color: Color = LocalColors.current.tile, padVt: Dp = 4.dp): Modifier {
    // Example: inside Side(start = true, end = false), start is 12.dp and end is 6.dp. Ltr is
    // passed only to read start and end back out of PaddingValues; padding(start, end) below still
    // follows the real layout direction.
    val side = cardMargins()
    // Padding comes before clip and background, so the margins stay outside the rounded fill.
    // Inside an overlay sheet (LocalInTile) the sheet already draws the tile, so the modifier is
    // returned untouched.
    return if (LocalColors.current.tiles && !LocalInTile.current)
        padding(start = side.calculateStartPadding(LayoutDirection.Ltr), end = side.calculateEndPadding(LayoutDirection.Ltr), top = padVt, bottom = padVt)
            .clip(RoundedCornerShape(tileCorner)).background(color)
    else this
}

/** Horizontal text padding for rows: [rowPadH], reduced by [tileGap] when the row sits in its own tile card. */
@Composable
internal fun tilePadH() = if (LocalColors.current.tiles && !LocalInTile.current) rowPadH - tileGap else rowPadH

/** Tap with no ripple or other indication. */
internal fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    then(Modifier.clickable(interactionSource = MutableInteractionSource(), indication = null, enabled = enabled, onClick = onClick))

/** A body-text row with an optional secondary line. In tiles mode each row is its own card. */
@Composable
internal fun TextRow(text: String, modifier: Modifier = Modifier, selected: Boolean = false, secondary: String? = null, fontSize: TextUnit = LocalTypo.current.tile, onClick: (() -> Unit)? = null) {
    val colors = LocalColors.current
    val tiles = colors.tiles
    val inTile = LocalInTile.current
    // Press feedback for tapped rows in tiles mode.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState().value
    // Branch order sets priority. Selected always shows the accent, even while pressed. Press
    // color appears only in tiles mode on clickable rows. Rows inside a sheet stay transparent so
    // the sheet's tile shows through. In lines mode an unselected row never changes color on
    // press.
    val background = when {
        selected -> colors.accent
        tiles && pressed && onClick != null -> colors.press
        tiles && !inTile -> colors.tile
        else -> Color.Transparent
    }
    val textColor = if (selected) colors.onAccent else colors.fg
    // On the accent background, the secondary line uses onAccent at 60% alpha instead of the
    // normal dim color.
    val dimColor = if (selected) colors.onAccent.copy(alpha = 0.6f) else colors.dim
    val side = cardMargins()
    // Outside a sheet, a tiles row gets the same insets as tileCard, with cardMargins
    // horizontally, 4.dp vertically and rounded corners. Inside a sheet every inset and the
    // rounding are zero. In lines mode no card modifier is added.
    val tileMod = if (tiles) Modifier.padding(start = if (inTile) 0.dp else side.calculateStartPadding(LayoutDirection.Ltr), end = if (inTile) 0.dp else side.calculateEndPadding(LayoutDirection.Ltr), top = if (inTile) 0.dp else 4.dp, bottom = if (inTile) 0.dp else 4.dp).clip(RoundedCornerShape(if (inTile) 0.dp else tileCorner)) else Modifier
    // Order matters here. The card insets come before the fill, so the background sits inside the
    // margins. The click area is added after them, so taps on the margins do nothing. The final
    // padding is the text inset: 16.dp or 28.dp horizontally and 20 * 0.7 = 14.dp vertically.
    Column(
        modifier
            .fillMaxWidth()
            .then(tileMod)
            .background(background)
            .then(if (onClick != null) Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick) else Modifier)
            .padding(horizontal = if (tiles && !inTile) rowPadH - tileGap else rowPadH, vertical = rowPadV * 0.7f),
    ) {
        // Both lines are limited to one line each and end with an ellipsis when too long.
        T(text, fontSize = fontSize, color = textColor, maxLines = 1)
        if (secondary != null) Small(secondary, color = dimColor, maxLines = 1)
    }
}

/**
 * Screen header below the status bar: an optional back arrow, the title, and an optional action
 * label on the end, followed by a [Rule].
 */
@Composable
internal fun ScreenTitle(title: String, onBack: (() -> Unit)?, action: String? = null, onAction: (() -> Unit)? = null, onTitleClick: (() -> Unit)? = null) {
    val colors = LocalColors.current
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = rowPadH, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted row takes all width the action label doesn't use, which keeps the action
        // pinned to the end. The whole left area is one tap target. onBack wins over onTitleClick
        // when both are given.
        Row(
            Modifier.weight(1f).then(
                if (onBack != null) Modifier.noRippleClickable(onClick = onBack)
                else if (onTitleClick != null) Modifier.noRippleClickable(onClick = onTitleClick)
                else Modifier
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                T("\u2190", fontSize = LocalTypo.current.title, color = colors.dim, textAlign = TextAlign.Start)
                // The spacer has zero height but 8.dp padding on each side, giving a 16.dp
                // horizontal gap between arrow and title.
                Spacer(Modifier.height(0.dp).padding(horizontal = 8.dp))
            }
            T(title, fontSize = LocalTypo.current.title, color = colors.dim, textAlign = TextAlign.Start, maxLines = 1)
        }
        // The action label is shown whenever action is non-null, even without onAction, in which
        // case it can't be tapped. It uses the default fg color, while the title uses dim.
        if (action != null) {
            T(
                action,
                Modifier.then(if (onAction != null) Modifier.noRippleClickable(onClick = onAction) else Modifier),
                fontSize = LocalTypo.current.title,
                textAlign = TextAlign.End,
            )
        }
    }
    // The rule is emitted as a second sibling after the header row, so where it lands depends on
    // the caller's layout. In a Column it sits below the header.
    Rule()
}

/** Full-screen page background. */
@Composable
internal fun Page(content: @Composable () -> Unit) {
    // Content is placed in a Box, so overlays such as TextMenu or TextPrompt can be layered on top
    // of the page.
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg)) {
        content()
    }
}

/** One row of a [TextMenu]: its label, an optional second line, and what picking it does. */
internal class MenuItem(val label: String, val secondary: String? = null, val action: () -> Unit)

/**
 * Bottom-sheet menu: an optional title, then tap-a-row options and optional footer rows.
 * Dismisses on outside tap or back; picking a row dismisses before running its action.
 */
@Composable
internal fun TextMenu(title: String?, items: List<MenuItem>, onDismiss: () -> Unit, footer: List<MenuItem> = emptyList()) {
    val colors = LocalColors.current
    // While the menu is in composition, the system back action calls onDismiss instead of leaving
    // the screen.
    BackHandler(onBack = onDismiss)
    // The 60% scrim fills the screen, and any tap on it outside the sheet dismisses the menu.
    Box(Modifier.fillMaxSize().background(colors.bg.copy(alpha = 0.6f)).noRippleClickable(onClick = onDismiss)) {
        val tiles = colors.tiles
        // Rows and tileCard users inside the sheet see LocalInTile as true, so they skip their own
        // cards.
        CompositionLocalProvider(LocalInTile provides true) {
            // Inset, top-rounded clip and fill are applied in that order, so in tiles mode the
            // sheet sits tileGap in from each side. The navigation-bar inset is applied after the
            // fill, so the fill reaches under the bar while the rows stay above it.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .then(if (tiles) Modifier.padding(horizontal = tileGap).clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)) else Modifier)
                    .background(if (tiles) colors.tile else colors.bg)
                    // Swallow taps on the sheet so they don't dismiss it.
                    .noRippleClickable {}
                    .windowInsetsPadding(WindowInsets.navigationBars),
            ) {
                if (tiles) Spacer(Modifier.height(10.dp)) else Rule(color = colors.fg)
                if (title != null) {
                    Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp), maxLines = 1)
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    for (item in items) {
                        // onDismiss runs before the item's action on every pick, so whatever the
                        // action changes is applied after the menu's own closing update.
                        TextRow(item.label, secondary = item.secondary, onClick = { onDismiss(); item.action() })
                    }
                    if (footer.isNotEmpty()) {
                        if (tiles) {
                            // In tiles mode the divider is drawn only when both items and footer
                            // are non-empty. In lines mode the rule is drawn whenever there is a
                            // footer, even with no items.
                            if (items.isNotEmpty()) {
                                Canvas(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp).height(1.dp)) { drawRect(colors.press) }
                            }
                        } else {
                            Rule(Modifier.padding(vertical = 6.dp))
                        }
                        for (item in footer) {
                            // Footer rows use the larger title size to set them apart from the
                            // main options.
                            TextRow(item.label, secondary = item.secondary, fontSize = LocalTypo.current.title, onClick = { onDismiss(); item.action() })
                        }
                    }
                    // The bottom spacer is inside the scrolling column, so the last row can scroll
                    // clear of the sheet's edge.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Centered single-field text prompt with Cancel and confirm buttons. [normalize] rewrites each edit;
 * [onDone] gets the trimmed text and is only called when it isn't blank.
 */
@Composable
internal fun TextPrompt(
    title: String,
    initial: String = "",
    confirm: String = stringResource(R.string.action_ok),
    keyboard: KeyboardType = KeyboardType.Text,
    selectAll: Boolean = false,
    normalize: ((String) -> String)? = null,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val colors = LocalColors.current
    // This is remembered without a key, so initial and selectAll are read only on first
    // composition. Example: initial "abc" with selectAll gives the selection 0..3. Without
    // selectAll the cursor is placed at 3.
    var field by remember {
        val length = initial.length
        mutableStateOf(TextFieldValue(initial, if (selectAll) TextRange(0, length) else TextRange(length)))
    }
    // This is read on every recomposition. Both the IME Done handler and the confirm row use this
    // current text.
    val value = field.text
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onCancel)
    // Runs once when the prompt enters composition, requesting focus on the field that the
    // focusRequester below attaches to.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The status, navigation and IME insets are padded on the scrim box. This keeps the centered
    // card within the space left between the bars and above the keyboard.
    Box(
        Modifier.fillMaxSize().background(colors.bg.copy(alpha = 0.6f)).noRippleClickable(onClick = onCancel)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding(),
    ) {
        val tiles = colors.tiles
        CompositionLocalProvider(LocalInTile provides true) {
            Column(
                Modifier.align(Alignment.Center).fillMaxWidth()
                    .then(if (tiles) Modifier.padding(horizontal = tileGap).clip(RoundedCornerShape(28.dp)) else Modifier)
                    .background(if (tiles) colors.tile else colors.bg)
                    // Swallow taps on the card so they don't cancel the prompt.
                    .noRippleClickable {},
            ) {
                if (tiles) Spacer(Modifier.height(10.dp)) else Rule(color = colors.fg)
                Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
                ReaderTextField(
                    field,
                    onValueChange = { next ->
                        field = if (normalize != null) {
                            val text = normalize(next.text)
                            TextFieldValue(text, TextRange(text.length))
                        } else next
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 10.dp).focusRequester(focus),
                    imeAction = ImeAction.Done,
                    onIme = { if (value.isNotBlank()) onDone(value.trim()) },
                    keyboardType = keyboard,
                )
                Rule()
                // Cancel and confirm each take half the row's width.
                Row(Modifier.fillMaxWidth()) {
                    Box(Modifier.weight(1f)) {
                        TextRow(stringResource(R.string.action_cancel), onClick = onCancel)
                    }
                    Box(Modifier.weight(1f)) {
                        // The confirm row shows as selected only while the text is non-blank.
                        // Tapping it while blank does nothing.
                        TextRow(confirm, selected = value.isNotBlank(), onClick = { if (value.isNotBlank()) onDone(value.trim()) })
                    }
                }
                if (tiles) Spacer(Modifier.height(6.dp)) else Rule(color = colors.fg)
            }
        }
    }
}

/** Single-line themed text field with a placeholder shown while it is empty. */
@Composable
internal fun ReaderTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    imeAction: ImeAction = ImeAction.Search,
    onIme: () -> Unit = {},
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val colors = LocalColors.current
    val typo = LocalTypo.current
    BasicTextField(
        value,
        onValueChange,
        modifier,
        textStyle = TextStyle(color = colors.fg, fontSize = typo.tile, fontWeight = typo.weight, fontFamily = typo.family),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onIme() }),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(colors.fg),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn beneath the inner field in the same Box, only while the
                // text is empty.
                if (value.text.isEmpty()) T(placeholder, color = colors.dim, textAlign = TextAlign.Start)
                inner()
            }
        },
    )
}

/** Fixed vertical gap. */
@Composable
internal fun VSpace(space: Dp) {
    Spacer(Modifier.height(space))
}

/** Tap and long press with no ripple. */
internal fun Modifier.pressable(onClick: () -> Unit, onLongPress: () -> Unit): Modifier =
    then(Modifier.combinedClickable(interactionSource = MutableInteractionSource(), indication = null, onLongClick = onLongPress, onClick = onClick))

/**
 * Long-press to pick up, then drag. A press released before the long-press timeout counts as a tap.
 * [onDrop] reports whether the drag ended with the pointer lifted rather than cancelled.
 */
internal fun Modifier.dragAfterLongPress(
    key: Any?,
    onTap: () -> Unit,
    onStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDrop: (Boolean) -> Unit,
): Modifier = pointerInput(key) {
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even when a child has already consumed
        // the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Returns null when the pointer lifts, or the gesture is cancelled, before the long-press
        // timeout.
        val longPress = awaitLongPressOrCancellation(down.id)
        if (longPress == null) {
            // A tap counts only if no pointer is still pressed, so a press cancelled for other
            // reasons doesn't fire onTap.
            if (currentEvent.changes.none { it.pressed }) onTap()
            return@awaitEachGesture
        }
        // onStart gets the position where the long press was detected. That is the starting point
        // for the deltas passed to onDrag.
        onStart(longPress.position)
        // drag returns true when the pointer lifts and false when the gesture is cancelled. Each
        // change is consumed so that enclosing scroll or gesture handlers don't act on it too.
        val completed = drag(longPress.id) { change ->
            onDrag(change.positionChange())
            change.consume()
        }
        onDrop(completed)
    }
}

/** Returns a function that plays a long-press haptic pulse, but only while [LocalHaptics] is on. */
@Composable
internal fun rememberTick(): () -> Unit {
    val feedback = LocalHapticFeedback.current
    val haptics = LocalHaptics.current
    // Keyed on haptics, so switching LocalHaptics builds a new function, and the returned function
    // does nothing while haptics is off.
    return remember(haptics) {
        {
            if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
