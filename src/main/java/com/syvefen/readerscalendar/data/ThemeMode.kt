/*
 * Lists the selectable app themes: three base modes first, then the named palettes.
 */
package com.syvefen.readerscalendar.data

/** App theme: a dark/light/system base or one of the named palettes. */
enum class ThemeMode {
    DARK, LIGHT, SYSTEM,
    LAVANDE, SAUGE, NORDIQUE, TERRACOTTA,
    COQUETTE, MILITANTE, TORRIDE, NATURE
}
