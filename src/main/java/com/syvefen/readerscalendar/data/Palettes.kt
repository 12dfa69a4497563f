/*
 * Lists the fixed theme palettes and resolves a ThemeMode to its palette. The list order matters:
 * entries 0 and 1 serve SYSTEM, and next cycles through the list.
 */
package com.syvefen.readerscalendar.data

object Palettes {
    /**
     * The first two plain palettes leave tiles off, while the others set their own tile colours.
     */
    val ALL = listOf(
        Palette(ThemeMode.DARK, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000),
        Palette(ThemeMode.LIGHT, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFFFFFF),
        Palette(ThemeMode.LAVANDE, 0xFF1F1A2E, 0xFFF4EFFF, 0xFFB8A4FF, 0xFF1F1A2E,
            tile = 0xFF3B3352, tile2 = 0xFF2B2540, press = 0xFF5A4F78, tiles = true),
        Palette(ThemeMode.SAUGE, 0xFFD9E0D4, 0xFF1E2A21, 0xFF4C7A5B, 0xFFFFFFFF,
            tile = 0xFFF7F9F4, tile2 = 0xFFB5C2B2, press = 0xFFB5C2B2, tiles = true),
        Palette(ThemeMode.NORDIQUE, 0xFF2E3440, 0xFFECEFF4, 0xFF88C0D0, 0xFF2E3440,
            tile = 0xFF3B4252, tile2 = 0xFF353B4A, press = 0xFF4C566A, tiles = true),
        Palette(ThemeMode.TERRACOTTA, 0xFFE6D9CC, 0xFF2B211B, 0xFFC25E38, 0xFFFFFFFF,
            tile = 0xFFFCF7F1, tile2 = 0xFFC8B6A5, press = 0xFFC8B6A5, tiles = true),
        Palette(ThemeMode.COQUETTE, 0xFFF3D9DC, 0xFF4A1F2B, 0xFFD2455E, 0xFFFFFFFF,
            tile = 0xFFFFF7F5, tile2 = 0xFFE7BFC6, press = 0xFFE7BFC6, tiles = true),
        Palette(ThemeMode.MILITANTE, 0xFFF2EEE4, 0xFF121212, 0xFFE8412E, 0xFFFFFFFF,
            tile = 0xFFFFFFFF, tile2 = 0xFFD8D3C6, press = 0xFFD8D3C6, tiles = true),
        Palette(ThemeMode.TORRIDE, 0xFF1E0D13, 0xFFF8E9E6, 0xFFE02A50, 0xFFFFED22,
            tile = 0xFF561A2C, tile2 = 0xFF34121D, press = 0xFF7A2A42, tiles = true),
        Palette(ThemeMode.NATURE, 0xFF2B2A24, 0xFFF2EFE4, 0xFFD19A4E, 0xFF2B2A24,
            tile = 0xFF3A4733, tile2 = 0xFF2F3A2B, press = 0xFF566650, tiles = true),
    )

    fun of(mode: ThemeMode, systemDark: Boolean): Palette = when (mode) {
        // SYSTEM has no palette of its own, so it borrows DARK or LIGHT according to the device.
        ThemeMode.SYSTEM -> if (systemDark) ALL[0] else ALL[1]
        else -> ALL.first { it.mode == mode }
    }

    fun next(mode: ThemeMode): ThemeMode {
        // A mode missing from the list, such as SYSTEM, gives -1, so the cycle starts again at
        // entry 0.
        val i = ALL.indexOfFirst { it.mode == mode }
        // Wraps modulo the size: after NATURE, the last entry, comes DARK.
        return ALL[(i + 1) % ALL.size].mode
    }

    /**
     * Null or unknown names make valueOf throw, and DARK is returned instead.
     */
    fun parse(name: String?): ThemeMode =
        runCatching { ThemeMode.valueOf(name ?: "") }.getOrDefault(ThemeMode.DARK)
}
