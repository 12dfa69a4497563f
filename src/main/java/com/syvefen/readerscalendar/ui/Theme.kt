/*
 * Turns the user's Settings into colours and typography and hands them to descendant composables
 * through composition locals, which the helpers below read back. ReaderTheme must wrap the UI,
 * because eventColors and tileTextStyle read LocalColors, LocalTypo and LocalColoured and would
 * otherwise get the defaults declared here. eventColors picks a readable text colour for a
 * coloured event and falls back to the theme's own foreground and background.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Align
import com.syvefen.readerscalendar.data.FontChoice
import com.syvefen.readerscalendar.data.Palettes
import com.syvefen.readerscalendar.data.Settings
import com.syvefen.readerscalendar.data.TextSize
import com.syvefen.readerscalendar.data.ThemeMode

/**
 * These defaults apply only to composables outside ReaderTheme, which provides all four.
 */
val LocalColors = compositionLocalOf { ReaderColors(Color.Black, Color.White) }
val LocalTypo = compositionLocalOf { ReaderTypography(FontFamily.SansSerif, FontWeight.Light, 28.sp, true) }
val LocalHaptics = compositionLocalOf { true }
val LocalColoured = compositionLocalOf { false }

/** Approximation perceptuelle de la luminance (non utilisée : eventColors s'appuie sur la luminance de Compose). */
private fun Color.luminance() = red * 0.299f + green * 0.587f + blue * 0.114f

/** Couleur de fond + meilleur contraste (noir ou blanc) pour un événement ; couleurs du thème si off/sans couleur. */
@Composable
fun eventColors(color: Int): Pair<Color, Color> {
    val c = LocalColors.current
    // With colouring off or a colour of 0, the theme is inverted: the foreground becomes the fill
    // and the background becomes the text.
    if (!LocalColoured.current || color == 0) return c.fg to c.bg
    // Alpha is forced to opaque so that a translucent ARGB value still fills the tile.
    val bg = Color(color).copy(alpha = 1f)
    val l = bg.luminance(); val lb = l + 0.05f
    // Compares the contrast ratio against black, (L+0.05)/0.05, with the ratio against white,
    // 1.05/(L+0.05), and keeps the higher one; a luminance of 0.5 gives 11 against 1.91, so the
    // text is black.
    val on = if (lb / 0.05f >= 1.05f / lb) Color.Black else Color.White
    return bg to on
}

@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    // Read on each composition, so a change to system dark mode rebuilds the palette through
    // Palettes.of.
    val dark = isSystemInDarkTheme()
    val p = Palettes.of(settings.theme, dark)
    val colors = ReaderColors(Color(p.bg), Color(p.fg), Color(p.accent), Color(p.onAccent), Color(p.tile), Color(p.tile2), Color(p.press), p.tiles)
    val family = when (settings.font) {
        FontChoice.SERIF -> FontFamily.Serif
        FontChoice.SANS -> FontFamily.SansSerif
        FontChoice.MONO -> FontFamily.Monospace
    }
    // Only the sans family is drawn light; serif and mono keep normal weight.
    val weight = if (settings.font == FontChoice.SANS) FontWeight.Light else FontWeight.Normal
    val size = when (settings.textSize) {
        TextSize.SMALL -> 24.sp
        TextSize.MEDIUM -> 28.sp
        TextSize.LARGE -> 32.sp
    }
    // The last argument is true only when the alignment is LEFT.
    val typo = ReaderTypography(family, weight, size, settings.align == Align.LEFT)
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTypo provides typo,
        LocalHaptics provides settings.haptics,
        LocalColoured provides settings.colouredEvents,
        content = content
    )
}

@Composable fun themeName(m: ThemeMode) = stringResource(when (m) {
    ThemeMode.DARK -> R.string.theme_dark
    ThemeMode.LIGHT -> R.string.theme_light
    ThemeMode.SYSTEM -> R.string.theme_system
    ThemeMode.LAVANDE -> R.string.theme_lavande
    ThemeMode.SAUGE -> R.string.theme_sauge
    ThemeMode.NORDIQUE -> R.string.theme_nordique
    ThemeMode.TERRACOTTA -> R.string.theme_terracotta
    ThemeMode.COQUETTE -> R.string.theme_coquette
    ThemeMode.MILITANTE -> R.string.theme_militante
    ThemeMode.TORRIDE -> R.string.theme_torride
    ThemeMode.NATURE -> R.string.theme_nature
})

@Composable
fun tileTextStyle(): TextStyle {
    val t = LocalTypo.current
    // Line height is 1.25 times t.tile, so 28sp gives 35sp.
    return TextStyle(
        color = LocalColors.current.fg,
        fontSize = t.tile,
        fontWeight = t.weight,
        fontFamily = t.family,
        textAlign = t.textAlign,
        lineHeight = t.tile * 1.25f
    )
}
