/*
 * Texts and menu rows shared by the screens: the time format the device is set to, reminder and
 * repeat labels, and the scope choices for one occurrence of a repeating event.
 */
package com.syvefen.readerscalendar.ui

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Scope
import java.time.format.DateTimeFormatter

/** Hours and minutes, in 24-hour or 12-hour form as the device is set. */
@Composable
internal fun timeFmt(): DateTimeFormatter =
    DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(LocalContext.current)) "HH:mm" else "h:mm a")

/** The reminders offered, in minutes before the start; null is none. */
internal val reminderChoices = listOf(null, 0, 5, 10, 15, 30, 60, 120, 1440)

/** The reminder, worded as the assistant words it; null is no reminder. */
@Composable
internal fun reminderLabel(minutes: Int?): String =
    (LocalContext.current.applicationContext as App).session.reminderText(minutes)

/** The repeat summary of [repeatOf][com.syvefen.readerscalendar.data.repeatOf] in words. */
@Composable
internal fun repeatLabel(repeat: String): String = stringResource(
    when (repeat) {
        "" -> R.string.repeat_none
        "DAILY" -> R.string.repeat_daily
        "WEEKLY" -> R.string.repeat_weekly
        "MONTHLY" -> R.string.repeat_monthly
        "YEARLY" -> R.string.repeat_yearly
        else -> R.string.repeat_other
    }
)

/** The scopes one occurrence can be changed in; "following" is left out on the first one. */
@Composable
internal fun scopeItems(first: Boolean, onPick: (Scope) -> Unit): List<MenuItem> {
    val this_ = stringResource(R.string.scope_this)
    val following = stringResource(R.string.scope_following)
    val series = stringResource(R.string.scope_series)
    return listOfNotNull(
        MenuItem(this_) { onPick(Scope.THIS) },
        if (first) null else MenuItem(following) { onPick(Scope.FOLLOWING) },
        MenuItem(series) { onPick(Scope.SERIES) },
    )
}
