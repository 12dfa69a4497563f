/*
 * Drives the settings screen from the ⋯ menu and changes the week start, the theme and the
 * assistant key. Each change must show on screen right away. The test then builds new Prefs and
 * AssistantPrefs on the activity and reads the values back from storage, to check that the changes
 * were saved and not only held by the screen.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.syvefen.readerscalendar.AssistantPrefs
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.data.Prefs
import com.syvefen.readerscalendar.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)

    @Test fun aChangeShowsAtOnceAndIsKept() {
        compose.onNodeWithText("⋯").performClick()
        compose.onNodeWithText("Settings").performClick()
        // The click flips the week start, and the row's label should then read Sunday, as the next
        // line expects; the stored weekStartsMonday is false further down.
        compose.onNodeWithText("Monday").performScrollTo().performClick()
        compose.onNodeWithText("Sunday").performScrollTo()
        // The theme row shows the current theme, and clicking it offers the choices; picking Light
        // must show Light at once.
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.onNodeWithText("Light").performClick()
        compose.onNodeWithText("Light").assertExists()
        // The key row reads No key until a key is set. Its dialog has a single text field, and
        // after OK only the key's last four characters show, behind dots.
        compose.onNodeWithText("No key").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("key-1234")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("•••• 1234").assertExists()
        // Read back from storage, as the next start of the app would.
        val stored = Prefs(compose.activity).settings.value
        assertFalse(stored.weekStartsMonday)
        assertEquals(ThemeMode.LIGHT, stored.theme)
        assertEquals("key-1234", AssistantPrefs(compose.activity).key)
    }
}
