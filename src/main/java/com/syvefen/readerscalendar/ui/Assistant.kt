/*
 * Draws the assistant chat screen: the scrolling conversation (AssistantColumnContent), with one
 * of three footers below it. The footer offers yes, yes-to-rest and no while a proposal is
 * pending, a model download when dictation needs a model, and otherwise a status line, a text
 * field and the dictate and send-or-stop rows. Typed or dictated text is kept in saveable local state and
 * handed to the session on send. The session and dictation objects held by the app carry the rest
 * of the state the screen reads. Leaving by back or by the title stops any recording, pops the
 * screen, then may open the view the session asked to show.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.AssistantSession
import com.syvefen.readerscalendar.Dictation
import com.syvefen.readerscalendar.Line
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Field
import com.syvefen.readerscalendar.data.Scope
import java.time.LocalDate
import java.time.YearMonth

/**
 * Reads the session, dictation, settings and assistant key through app, and changes screens only
 * through nav.
 */
@Composable
fun AssistantScreen(nav: Nav, app: App) {
    val session = app.session
    val dictation = app.dictation
    val colors = LocalColors.current
    val typo = LocalTypo.current
    val activity = LocalContext.current as? MainActivity
    // The draft survives configuration changes because it is kept with rememberSaveable; askKey
    // likewise decides whether the key prompt is shown.
    val text = rememberSaveable { mutableStateOf("") }
    val askKey = rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Stops recording with an empty callback, so speech heard but not yet added is dropped. Pops
    // before pushing, so the shown date replaces the assistant instead of sitting above it.
    fun leave() {
        if (dictation.recording) dictation.stop {}
        dictation.forget()
        nav.pop()
        // If the session left a date to show, open it in the view it named.
        session.toShow?.let { (date, how) ->
            session.toShow = null
            // The week-start setting is read at leave time and only matters for the week view.
            val monday = app.prefs.settings.value.weekStartsMonday
            // For example, "agenda" with today's date goes home, while "agenda" with any other
            // date opens that day. Any unmatched string falls through to the week that contains
            // the date.
            when (how) {
                "day" -> nav.push(Screen.Day(date))
                "agenda" -> if (date == LocalDate.now()) nav.home() else nav.push(Screen.Day(date))
                "month" -> nav.push(Screen.Month(YearMonth.from(date)))
                else -> nav.push(Screen.Week(weekStart(date, monday)))
            }
        }
    }
    // Catches system back so it runs the same cleanup and navigation as tapping the title.
    BackHandler { leave() }

    // Once the session has written something, bump the navigation version.
    LaunchedEffect(session.written) { if (session.written > 0) nav.version++ }
    // Keeps the conversation scrolled to its end as it changes.
    LaunchedEffect(session.lines.size, session.pending, session.busy, dictation.phase, dictation.needsModel, dictation.message) {
        // The keys include every state that changes the footer's height, since the conversation
        // box takes whatever height the footer leaves.
        scroll.animateScrollTo(scroll.maxValue)
    }

    Page {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars).imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping the title leaves exactly as back does.
            ScreenTitle(stringResource(R.string.assistant), onBack = null, onTitleClick = { leave() })

            // The conversation; below it, the answers to a pending proposal, the model download, or the input.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Lets the reader select and copy text from the conversation.
                SelectionContainer {
                    AssistantColumnContent(scroll, app, askKey, typo, session, colors, nav).Content()
                }
            }

            Rule()

            // Footer priority: a pending proposal wins over a model request, which wins over the
            // input. The three rows call answer with true, with true and a second true flag, or
            // with false.
            if (session.pending != null) {
                TextRow(stringResource(R.string.assistant_yes), selected = true, fontSize = typo.title, onClick = { session.answer(true) })
                TextRow(stringResource(R.string.assistant_yes_rest), fontSize = typo.title, onClick = { session.answer(true, true) })
                TextRow(stringResource(R.string.assistant_no), fontSize = typo.title, onClick = { session.answer(false) })
            } else if (dictation.needsModel) {
                Small(
                    stringResource(R.string.assistant_model_why),
                    Modifier.padding(horizontal = rowPadH).padding(top = 12.dp),
                    maxLines = 6,
                    textAlign = TextAlign.Start,
                )
                if (dictation.message.isNotEmpty())
                    Small(dictation.message, Modifier.padding(horizontal = rowPadH).padding(top = 6.dp), color = colors.fg, maxLines = 4, textAlign = TextAlign.Start)
                // Both buttons clear the message first, so an earlier error does not stay under
                // the new attempt. The button text shows dictation.model.mb.
                TextRow(stringResource(R.string.assistant_model_ask, dictation.model.mb), selected = true, fontSize = typo.title, onClick = { dictation.message = ""; dictation.fetchModel() })
                TextRow(stringResource(R.string.action_cancel), fontSize = typo.title, onClick = { dictation.message = ""; dictation.forget() })
            } else {
                // Status priority: recording time, then download percent, then writing, then any
                // message; with none of these, no status line is drawn.
                val status = when {
                    // Minutes and seconds from milliseconds: 75000 gives 75000/60000 = 1 and
                    // 75000/1000%60 = 15, so "1:15"; 5000 gives "0:05".
                    dictation.recording -> stringResource(R.string.assistant_listening, "%d:%02d".format(dictation.elapsedMs / 60000, dictation.elapsedMs / 1000 % 60))
                    dictation.phase == "model" -> stringResource(R.string.assistant_downloading, dictation.percent)
                    dictation.phase == "write" -> stringResource(R.string.assistant_writing)
                    dictation.message.isNotEmpty() -> dictation.message
                    else -> null
                }
                if (status != null)
                    Small(status, Modifier.padding(horizontal = rowPadH).padding(top = 10.dp), maxLines = 4, textAlign = TextAlign.Start)

                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it; if (dictation.message.isNotEmpty()) dictation.message = "" },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 12.dp).heightIn(max = 160.dp),
                    textStyle = TextStyle(color = colors.fg, fontSize = typo.title, fontWeight = typo.weight, fontFamily = typo.family, lineHeight = typo.title * 1.3f),
                    cursorBrush = SolidColor(colors.fg),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn only while the draft is empty and is
                            // stacked under the real text field in the same Box.
                            if (text.value.isEmpty())
                                T(stringResource(R.string.assistant_hint), fontSize = typo.title, color = colors.dim, textAlign = TextAlign.Start)
                            innerTextField()
                        }
                    },
                )

                Rule()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Dictation asks for the microphone through MainActivity, so with any
                        // other context the left half stays empty; Send keeps its place because
                        // both halves weigh 1f.
                        Side(end = false) {
                            if (activity != null) AssistantDictationRow(dictation, typo, text, activity, app).Content()
                        }
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        Side(false) {
                            AssistantSessionRow(session, typo, text).Content()
                        }
                    }
                }
            }
        }

        if (askKey.value) {
            // Confirming saves the entered key and closes the prompt; dismissing closes it and
            // keeps the stored key.
            TextPrompt(stringResource(R.string.assistant_key_prompt), app.assistant.key, onDone = {
                app.assistant.saveKey(it); askKey.value = false
            }, onCancel = { askKey.value = false })
        }
    }
}

/**
 * Ignores blank text or a busy session, the same guard that enables Send. The field is cleared
 * only after the session has taken the text.
 */
internal fun send(session: AssistantSession, text: MutableState<String>) {
    if (text.value.isNotBlank() && !session.busy) {
        session.send(text.value)
        text.value = ""
    }
}

/**
 * Toggles recording. When it stops, heard text replaces a blank draft or is appended after one
 * space: "Lunch  " plus "tomorrow" gives "Lunch tomorrow". The microphone is asked for through
 * activity.
 */
internal fun dictate(dictation: Dictation, activity: MainActivity, text: MutableState<String>, app: App) {
    if (dictation.recording) {
        dictation.stop { heard ->
            text.value = if (text.value.isBlank()) heard else text.value.trimEnd() + " " + heard
        }
        return
    }
    activity.withMicrophone { granted ->
        if (granted) dictation.start() else dictation.message = app.getString(R.string.assistant_mic_refused)
    }
}

/**
 * Renders one proposal as a verb with an optional scope, then the dimmed title, then when and
 * calendar, each changed field as old → new, and, once answered, the outcome. For example, a
 * delete with scope SERIES reads as the delete label, " · ", the series label, then " ?".
 */
@Composable
internal fun Question(question: Line.Question, whenText: String) {
    val proposal = question.proposal
    val type = LocalTypo.current
    val verb = stringResource(if (proposal.delete) R.string.delete else R.string.edit)
    val scope = proposal.scope?.let { " · " + when (it) {
        Scope.THIS -> stringResource(R.string.scope_this)
        Scope.FOLLOWING -> stringResource(R.string.scope_following)
        Scope.SERIES -> stringResource(R.string.scope_series)
    } } ?: ""
    T("$verb$scope ?", Modifier.padding(top = 14.dp), fontSize = type.title, textAlign = TextAlign.Start)
    T(proposal.title, fontSize = type.title, color = LocalColors.current.dim, textAlign = TextAlign.Start)
    // The calendar and its separator are added only when the proposal names a non-blank calendar.
    Small(whenText + if (proposal.calendar.isNotBlank()) " · " + proposal.calendar else "", maxLines = 3, textAlign = TextAlign.Start)
    for (change in proposal.changes) {
        val field = stringResource(when (change.field) {
            Field.TITLE -> R.string.title_prompt
            Field.DAY -> R.string.assistant_when
            Field.CALENDAR -> R.string.calendar
            Field.LOCATION -> R.string.location
            Field.DESCRIPTION -> R.string.description
            Field.REMINDER -> R.string.reminder
            Field.REPEAT -> R.string.repeat
        })
        // A blank old or new value shows as a dash, so an added or cleared field still reads as a
        // change.
        val old = change.old.ifBlank { "—" }
        val new = change.new.ifBlank { "—" }
        Small("$field : $old → $new", Modifier.padding(top = 4.dp), color = LocalColors.current.fg, maxLines = 8, textAlign = TextAlign.Start)
    }
    // A null yes means the question is still unanswered and shows no outcome; true shows confirmed
    // and false shows refused.
    if (question.yes != null)
        Small(stringResource(if (question.yes!!) R.string.assistant_confirmed else R.string.assistant_refused), Modifier.padding(top = 4.dp), textAlign = TextAlign.Start)
}
