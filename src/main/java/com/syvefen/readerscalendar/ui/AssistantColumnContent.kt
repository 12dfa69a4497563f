/*
 * Lays out the assistant screen as one vertically scrolling column: an intro paragraph, a key
 * prompt when no assistant key is set, every transcript line of the session drawn by its Line
 * kind, then a thinking notice and a new-conversation link. The content keeps no state of its own:
 * it reads session and app state and reacts to taps by writing askKey, calling session methods or
 * pushing a Day screen onto nav.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.AssistantSession
import com.syvefen.readerscalendar.Line
import com.syvefen.readerscalendar.R

internal class AssistantColumnContent(
    private val scroll: ScrollState, private val app: App, private val askKey: MutableState<Boolean>,
    private val typo: ReaderTypography, private val session: AssistantSession, private val colors: ReaderColors,
    private val nav: Nav
) {
    @Composable
    fun Content() {
            // The ScrollState is handed in, so the caller owns the scroll position.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = rowPadH, vertical = 14.dp)
            ) {
                Small(stringResource(R.string.assistant_intro), maxLines = 12, textAlign = TextAlign.Start)

                // Shown only when the key is blank or whitespace; a tap just sets askKey to true
                // and leaves acting on it to whoever observes that state.
                if (app.assistant.key.isBlank()) T(
                    stringResource(R.string.assistant_enter_key),
                    Modifier.padding(top = 14.dp).noRippleClickable { askKey.value = true },
                    fontSize = typo.title, textAlign = TextAlign.Start
                )

                session.lines.forEach { line ->
                    when (line) {
                        is Line.Asked -> T(
                            "› ${line.text}", Modifier.padding(top = 18.dp),
                            fontSize = typo.title, color = colors.dim, textAlign = TextAlign.Start
                        )

                        is Line.Answer -> T(
                            line.text, Modifier.padding(top = 10.dp),
                            fontSize = typo.title, textAlign = TextAlign.Start, lineHeightScale = 1.35f
                        )

                        is Line.Problem -> T(
                            line.text, Modifier.padding(top = 10.dp),
                            fontSize = typo.title, color = colors.dim, textAlign = TextAlign.Start
                        )

                        is Line.Written -> {
                            // Any verb other than "created" or "changed" gets the deleted label,
                            // so an unexpected verb such as "moved" would read as deleted.
                            T(
                                "✓ " + stringResource(
                                    when (line.done.verb) {
                                        "created" -> R.string.assistant_created
                                        "changed" -> R.string.assistant_changed
                                        else -> R.string.assistant_deleted
                                    }
                                ) + " : " + line.done.title,
                                Modifier.padding(top = 10.dp)
                                    .noRippleClickable(line.done.verb != "deleted") {
                                        // Entries with the verb "deleted" get no navigation.
                                        // Others open the Day screen for the local date of the
                                        // entry's start, so an entry spanning two days opens on
                                        // its first.
                                        nav.push(Screen.Day(line.done.start.toLocalDate()))
                                    },
                                fontSize = typo.title, textAlign = TextAlign.Start
                            )
                            // The time range under the title comes from session.whenText, which
                            // receives start, end and the all-day flag.
                            Small(
                                session.whenText(line.done.start, line.done.end, line.done.allDay),
                                textAlign = TextAlign.Start
                            )
                        }

                        is Line.Question -> Question(
                            line,
                            session.whenText(line.proposal.start, line.proposal.end, line.proposal.allDay)
                        )
                    }
                }


                // The thinking notice appears only while busy with nothing pending; busy with a
                // pending value hides it.
                if (session.busy && session.pending == null)
                    Small(stringResource(R.string.assistant_thinking), Modifier.padding(top = 12.dp), textAlign = TextAlign.Start)

                // Offered only once the transcript has lines and no request is running, so this
                // link never resets a conversation mid-request.
                if (session.lines.isNotEmpty() && !session.busy) Small(
                    stringResource(R.string.assistant_new),
                    Modifier.padding(top = 22.dp).noRippleClickable { session.newConversation() },
                    color = colors.fg, textAlign = TextAlign.Start
                )
            }
    }
}
