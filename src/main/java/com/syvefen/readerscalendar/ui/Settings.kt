/*
 * The settings page: theme, font, text size, alignment, coloured events, haptics, week start,
 * default view, default calendar and default reminder, then the assistant's switch, key and model,
 * and about. Each row shows its value over the setting's name. A tap flips a two-way setting or
 * opens a menu of its choices, and every pick is stored at once through Prefs or AssistantPrefs,
 * whose state the whole app draws from.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.BuildConfig
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Align
import com.syvefen.readerscalendar.data.AssistantSpec
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.DefaultView
import com.syvefen.readerscalendar.data.FontChoice
import com.syvefen.readerscalendar.data.TextSize
import com.syvefen.readerscalendar.data.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rows read s, the settings flow's current value, and each tap writes through prefs, so a row
 * shows its new value once the flow emits it. At most one menu or prompt is open at a time, named
 * by choose.
 */
@Composable
fun SettingsScreen(nav: Nav, app: App) {
    // collectAsState without an initial value needs a StateFlow, so s always holds the stored
    // settings, never a placeholder.
    val s by app.prefs.settings.collectAsState()
    val prefs = app.prefs
    // The assistant's switch, key and model are read from this object, not from s.
    val assistant = app.assistant
    // The open menu or prompt, by name; null when none is.
    var choose by remember { mutableStateOf<String?>(null) }
    // Every menu's dismiss, the prompt's cancel and the prompt's done go through close, which
    // clears choose so no branch of the when below matches.
    val close = { choose = null }
    // Without calendar access there are none to offer.
    val calendars by produceState(emptyList<CalendarInfo>(), nav.version, s.hiddenCalendars) {
        // Without permission the value stays the empty list. With it, the read runs on the IO
        // dispatcher, off the main thread.
        if (app.calendars.hasPermission()) value = withContext(Dispatchers.IO) { settingsCalendars(app, s) }
    }
    // Back pops this screen, as the title's back arrow does.
    BackHandler { nav.pop() }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.settings), onBack = { nav.pop() })
            // weight(1f) gives the scrolling column the height left under the title, so the title
            // stays in place while the rows scroll.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // themeName gives text directly, while fontName, sizeName, alignName and viewName
                // give resource ids that go through stringResource.
                SettingRow(themeName(s.theme), R.string.setting_theme) { choose = "theme" }
                SettingRow(stringResource(fontName(s.font)), R.string.setting_font) { choose = "font" }
                SettingRow(stringResource(sizeName(s.textSize)), R.string.setting_text_size) { choose = "size" }
                SettingRow(stringResource(alignName(s.align)), R.string.setting_align) { choose = "align" }
                SettingRow(stringResource(if (s.colouredEvents) R.string.events_coloured else R.string.events_plain), R.string.setting_events) {
                    // A two-way setting opens no menu: the tap stores the opposite of what s holds
                    // now.
                    prefs.colouredEvents = !s.colouredEvents
                }
                SettingRow(stringResource(if (s.haptics) R.string.on else R.string.off), R.string.setting_haptics) {
                    prefs.haptics = !s.haptics
                }
                Rule()
                SettingRow(stringResource(if (s.weekStartsMonday) R.string.monday else R.string.sunday), R.string.setting_week_start) {
                    prefs.weekStartsMonday = !s.weekStartsMonday
                }
                SettingRow(stringResource(viewName(s.defaultView)), R.string.setting_default_view) { choose = "view" }
                // As in the editor and the assistant, an unset or gone default is the first choice.
                SettingRow((calendars.firstOrNull { it.id == s.defaultCalendar } ?: calendars.firstOrNull())?.name ?: "…", R.string.setting_default_calendar) {
                    // With no calendars loaded there is nothing to pick, so the tap does nothing.
                    if (calendars.isNotEmpty()) choose = "calendar"
                }
                // A negative stored value means no reminder. takeUnless turns it into null for
                // reminderLabel, so -1 shows the same label as the null choice.
                SettingRow(reminderLabel(s.defaultReminderMinutes.takeUnless { it < 0 }), R.string.setting_default_reminder) {
                    choose = "reminder"
                }
                Rule()
                Small(stringResource(R.string.setting_assistant), Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
                // Flips the assistant on or off through saveEnabled, which is also what ViewsMenu
                // checks before offering the assistant.
                TextRow(
                    stringResource(if (assistant.enabled) R.string.on else R.string.off),
                    secondary = stringResource(R.string.setting_assistant_line),
                    fontSize = LocalTypo.current.title,
                    onClick = { assistant.saveEnabled(!assistant.enabled) },
                )
                // Only the end of a stored key is shown.
                TextRow(
                    if (assistant.key.isBlank()) stringResource(R.string.api_key_none) else "•••• " + assistant.key.takeLast(4),
                    secondary = stringResource(R.string.setting_api_key_line),
                    fontSize = LocalTypo.current.title,
                    onClick = { choose = if (assistant.key.isBlank()) "key" else "keyMenu" },
                )
                // Shows the model name as stored. The model menu offers only AssistantSpec.MODELS.
                SettingRow(assistant.model, R.string.setting_assistant_model) { choose = "model" }
                Rule()
                Small(stringResource(R.string.about), Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
                // No onClick here, so the about row does nothing when tapped.
                TextRow(
                    stringResource(R.string.app_name),
                    secondary = "${stringResource(R.string.about_line)} · ${BuildConfig.VERSION_NAME}",
                    fontSize = LocalTypo.current.title,
                )
                Small(stringResource(R.string.credits), Modifier.padding(horizontal = rowPadH, vertical = 8.dp))
                // Leaves listBottom() of space under the credits, at the end of the scroll.
                Spacer(Modifier.height(listBottom()))
            }
        }
        // "calendar" and "calendarAll" share CalendarMenu, with editing true only for
        // "calendarAll", which onEdit switches to. A reminder pick of null is stored as -1,
        // matching the negative check above. In "keyMenu", replace moves choose to "key" and opens
        // the prompt, and remove saves an empty key. The prompt saves what was typed, then closes.
        when (choose) {
            "theme" -> TextMenu(stringResource(R.string.setting_theme),
                ThemeMode.entries.map { m -> MenuItem(themeName(m)) { prefs.theme = m } }, close)
            "font" -> TextMenu(stringResource(R.string.setting_font),
                FontChoice.entries.map { f -> MenuItem(stringResource(fontName(f))) { prefs.font = f } }, close)
            "size" -> TextMenu(stringResource(R.string.setting_text_size),
                TextSize.entries.map { t -> MenuItem(stringResource(sizeName(t))) { prefs.textSize = t } }, close)
            "align" -> TextMenu(stringResource(R.string.setting_align),
                Align.entries.map { a -> MenuItem(stringResource(alignName(a))) { prefs.align = a } }, close)
            "view" -> TextMenu(stringResource(R.string.setting_default_view),
                DefaultView.entries.map { v -> MenuItem(stringResource(viewName(v))) { prefs.defaultView = v } }, close)
            "calendar", "calendarAll" -> CalendarMenu(
                calendars = calendars,
                hiddenCalendars = s.hiddenCalendars,
                defaultCalendar = s.defaultCalendar,
                editing = choose == "calendarAll",
                onEdit = { choose = "calendarAll" },
                onSelect = { id -> prefs.defaultCalendar = id },
                onDismiss = close,
            )
            "reminder" -> TextMenu(stringResource(R.string.setting_default_reminder),
                reminderChoices.map { m -> MenuItem(reminderLabel(m)) { prefs.defaultReminderMinutes = m ?: -1 } }, close)
            "model" -> TextMenu(stringResource(R.string.setting_assistant_model),
                AssistantSpec.MODELS.map { m -> MenuItem(m) { assistant.saveModel(m) } }, close)
            // A stored key can be replaced, which opens the prompt, or removed.
            "keyMenu" -> TextMenu(stringResource(R.string.setting_api_key), listOf(
                MenuItem(stringResource(R.string.api_key_replace)) { choose = "key" },
                MenuItem(stringResource(R.string.api_key_remove)) { assistant.saveKey("") },
            ), close)
            "key" -> TextPrompt(stringResource(R.string.setting_api_key), keyboard = KeyboardType.Password,
                onDone = { assistant.saveKey(it); close() }, onCancel = close)
        }
    }
}

/** One setting: its value, its name below, and what a tap does. */
@Composable
private fun SettingRow(value: String, name: Int, onClick: () -> Unit) =
    TextRow(value, secondary = stringResource(name), fontSize = LocalTypo.current.title, onClick = onClick)

/**
 * Each of these is a when expression over an enum, so it must cover every entry. Adding a
 * FontChoice, TextSize, Align or DefaultView value fails to compile until it is given a name here.
 */
private fun fontName(f: FontChoice) = when (f) {
    FontChoice.SERIF -> R.string.font_serif
    FontChoice.SANS -> R.string.font_sans
    FontChoice.MONO -> R.string.font_mono
}

private fun sizeName(t: TextSize) = when (t) {
    TextSize.SMALL -> R.string.size_small
    TextSize.MEDIUM -> R.string.size_medium
    TextSize.LARGE -> R.string.size_large
}

private fun alignName(a: Align) = when (a) {
    Align.LEFT -> R.string.align_left
    Align.CENTER -> R.string.align_center
}

/**
 * Gives each default view the same string resource the views menu uses for it.
 */
private fun viewName(v: DefaultView) = when (v) {
    DefaultView.AGENDA -> R.string.agenda
    DefaultView.WEEK -> R.string.week_view
    DefaultView.WORKDAYS -> R.string.workdays_view
    DefaultView.DAY -> R.string.day_view
    DefaultView.MONTH -> R.string.month_view
}
