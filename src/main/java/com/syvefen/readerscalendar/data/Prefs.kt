/*
 * Keeps the settings in the settings file and in a StateFlow. Construction reads every key into
 * the flow, and getters answer from the flow without touching the file. Each setter goes through
 * save, which writes its one key and then rereads the whole file, so collectors get the change as
 * a new Settings.
 */
package com.syvefen.readerscalendar.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the [Settings] in a private SharedPreferences file named "settings". Each setter stores its
 * value and publishes the new settings at once.
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * This must be declared after sp because read() uses it, and property initialisers run in
     * declaration order.
     */
    private val state = MutableStateFlow(read())
    val settings: StateFlow<Settings> = state

    private fun read(): Settings {
        val d = Settings()
        // A missing key, or a stored name that no constant has (for example one renamed since it
        // was saved), falls back to default.
        fun <E : Enum<E>> enum(key: String, values: Array<E>, default: E) =
            values.firstOrNull { it.name == sp.getString(key, null) } ?: default
        // For hiddenCalendars, stored entries that are not numbers are dropped, and a missing set
        // gives the default empty set.
        return Settings(
            theme = Palettes.parse(sp.getString("theme", null)),
            font = enum("font", FontChoice.values(), d.font),
            textSize = enum("textSize", TextSize.values(), d.textSize),
            align = enum("align", Align.values(), d.align),
            haptics = sp.getBoolean("haptics", d.haptics),
            colouredEvents = sp.getBoolean("colouredEvents", d.colouredEvents),
            defaultView = enum("defaultView", DefaultView.values(), d.defaultView),
            weekStartsMonday = sp.getBoolean("weekStartsMonday", d.weekStartsMonday),
            hiddenCalendars = sp.getStringSet("hiddenCalendars", null)
                ?.mapNotNull { it.toLongOrNull() }?.toSet() ?: d.hiddenCalendars,
            defaultCalendar = sp.getLong("defaultCalendar", d.defaultCalendar),
            defaultReminderMinutes = sp.getInt("defaultReminderMinutes", d.defaultReminderMinutes),
        )
    }

    private fun save(edit: android.content.SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so read() on the next line already sees the new value.
        sp.edit().apply(edit).apply()
        // StateFlow skips a value equal to its current one, so setting an unchanged value notifies
        // no collector.
        state.value = read()
    }

    var theme: ThemeMode
        get() = state.value.theme
        set(v) = save { putString("theme", v.name) }
    var font: FontChoice
        get() = state.value.font
        set(v) = save { putString("font", v.name) }
    var textSize: TextSize
        get() = state.value.textSize
        set(v) = save { putString("textSize", v.name) }
    var align: Align
        get() = state.value.align
        set(v) = save { putString("align", v.name) }
    var haptics: Boolean
        get() = state.value.haptics
        set(v) = save { putBoolean("haptics", v) }
    var colouredEvents: Boolean
        get() = state.value.colouredEvents
        set(v) = save { putBoolean("colouredEvents", v) }
    var defaultView: DefaultView
        get() = state.value.defaultView
        set(v) = save { putString("defaultView", v.name) }
    var weekStartsMonday: Boolean
        get() = state.value.weekStartsMonday
        set(v) = save { putBoolean("weekStartsMonday", v) }
    /**
     * These are stored as strings because SharedPreferences keeps only string sets, and read()
     * parses them back.
     */
    var hiddenCalendars: Set<Long>
        get() = state.value.hiddenCalendars
        set(v) = save { putStringSet("hiddenCalendars", v.map { it.toString() }.toSet()) }
    var defaultCalendar: Long
        get() = state.value.defaultCalendar
        set(v) = save { putLong("defaultCalendar", v) }
    var defaultReminderMinutes: Int
        get() = state.value.defaultReminderMinutes
        set(v) = save { putInt("defaultReminderMinutes", v) }
}
