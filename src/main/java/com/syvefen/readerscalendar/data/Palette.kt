package com.syvefen.readerscalendar.data

/** Palette d’un thème. Si [tiles] : aplats de tuiles ([tile], [tile2], [press]). */
data class Palette(
    val mode: ThemeMode,
    val bg: Long,
    val fg: Long,
    val accent: Long,
    val onAccent: Long,
    val tile: Long = bg, val tile2: Long = bg, val press: Long = bg,
    val tiles: Boolean = false,
)
