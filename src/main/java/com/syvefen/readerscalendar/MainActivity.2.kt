/*
 * Keeps the system bar icons readable against the app theme: each time the theme's dark flag
 * changes, both bars get light or dark icons through the activity window.
 */
package com.syvefen.readerscalendar

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.readerscalendar.ui.LocalColors

/**
 * Keeps the status and navigation bar icons legible with the theme, without painting the bars:
 * whenever the theme turns dark or light, both bars switch their icons to match.
 */
@Composable
private fun Bars() {
    val view = LocalView.current
    val c = LocalColors.current
    val dark = c.isDark
    // Keyed on dark, so the work reruns only when the theme flips, not on every recomposition.
    LaunchedEffect(dark) {
        // Does nothing when the view's context is not a ComponentActivity.
        val window = (view.context as? ComponentActivity)?.window ?: return@LaunchedEffect
        val controller = WindowInsetsControllerCompat(window, view)

        // The dark theme has dark backgrounds: the icons must be whitened.
        controller.isAppearanceLightStatusBars = !c.isDark
        controller.isAppearanceLightNavigationBars = !c.isDark
    }
}
