/*
 * Checks that an event saved through the app reaches both home-screen widgets, the single-line one
 * and the list one. The widgets are created before the save, and the activity is then moved to
 * STARTED. Robolectric's AppWidgetManager shadow returns the current widget views, and the test
 * reads the titles from them as a launcher would show them.
 */
package com.syvefen.readerscalendar.widget

import android.appwidget.AppWidgetManager
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.ui.onThePhone
import com.syvefen.readerscalendar.ui.saveDentist
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)

    @Test fun anEventSavedInTheAppShowsInBothWidgetsAfterPause() {
        val widgets = shadowOf(AppWidgetManager.getInstance(compose.activity))
        // A fresh view per update, so the list asks its service for the rows again as a launcher would.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val list = widgets.createWidget(ListWidget::class.java, R.layout.widget_list)
        val line = widgets.createWidget(LineWidget::class.java, R.layout.widget_line)
        saveDentist(compose.activity.application as App)
        // Moving the resumed activity back to STARTED pauses it; both widgets must show the event
        // by then.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)

        assertEquals("Dentist", widgets.getViewFor(line).requireViewById<TextView>(R.id.widget_title).text.toString())
        val rows = widgets.getViewFor(list).requireViewById<ListView>(R.id.widget_list)
        // Exactly one row, the saved event and nothing else.
        assertEquals(1, rows.adapter.count)
        // getView builds row 0 as the list would for a launcher, and its title must match.
        assertEquals("Dentist", rows.adapter.getView(0, null, rows).requireViewById<TextView>(R.id.item_title).text.toString())
    }
}
