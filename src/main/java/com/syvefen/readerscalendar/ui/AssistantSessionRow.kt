/*
 * Renders the assistant's send-or-stop row. While session.busy is true, the row calls
 * session.stop(). Otherwise it hands the shared text state to send, and the row's highlight
 * follows whether that text is non-blank.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.syvefen.readerscalendar.AssistantSession
import com.syvefen.readerscalendar.R

internal class AssistantSessionRow(
    private val session: AssistantSession, private val typo: ReaderTypography,
    private val text: MutableState<String>
) {
    @Composable
    fun Content() {
        if (session.busy) TextRow(stringResource(R.string.assistant_stop), fontSize = typo.title, onClick = { session.stop() })
        else TextRow(
            text = stringResource(R.string.assistant_send),
            selected = text.value.isNotBlank(),
            fontSize = typo.title,
            onClick = { send(session, text) }
        )
    }
}
