/*
 * Renders the assistant's dictation control as one title-styled row whose label and highlight both
 * follow dictation.recording, switching between the start and stop wording.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.Dictation
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R

internal class AssistantDictationRow(
    private val dictation: Dictation, private val typo: ReaderTypography, private val text: MutableState<String>,
    private val activity: MainActivity, private val app: App
) {
    @Composable
    fun Content() = TextRow(
        text = stringResource(if (dictation.recording) R.string.assistant_stop_dictation else R.string.assistant_dictate),
        selected = dictation.recording,
        fontSize = typo.title,
        onClick = if (dictation.phase.isEmpty()) { { dictate(dictation, activity, text, app) } } else null
    )
}
