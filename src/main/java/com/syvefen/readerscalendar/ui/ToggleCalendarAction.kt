/*
 * Toggles one calendar's visibility by writing an updated hidden-calendar set to the app
 * preferences when invoked.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings

internal class ToggleCalendarAction(
    private val app: App,
    private val shown: Boolean,
    private val calendar: CalendarInfo,
    private val settings: Settings,
) : () -> Unit {
    override fun invoke() {
        // A shown calendar gets its id added and a hidden one gets it removed. The new set is
        // built from the settings snapshot, not from the current preference.
        app.prefs.hiddenCalendars = if (shown) settings.hiddenCalendars + calendar.id
        else settings.hiddenCalendars - calendar.id
    }
}
