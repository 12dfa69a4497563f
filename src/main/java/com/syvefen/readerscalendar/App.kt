/*
 * Holds the app-wide objects. The preferences, calendars and assistant settings are built once in
 * onCreate. The assistant session and dictation are built lazily from this Application.
 */
package com.syvefen.readerscalendar

import android.app.Application
import com.syvefen.readerscalendar.data.CalendarStore
import com.syvefen.readerscalendar.data.Prefs

class App : Application() {
    lateinit var prefs: Prefs
    lateinit var calendars: CalendarStore
    lateinit var assistant: AssistantPrefs
    // Created on first use and kept for the life of the app.
    val session: AssistantSession by lazy { AssistantSession(this) }
    val dictation: Dictation by lazy { Dictation(this) }

    /**
     * The three lateinit fields are assigned only here, so reading them before onCreate runs
     * throws.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        calendars = CalendarStore(this)
        assistant = AssistantPrefs(this)
    }
}
