/*
 * Models the conversation as a closed set of line kinds, so a when over Line can cover every case.
 * Only Question holds mutable state.
 */
package com.syvefen.readerscalendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readerscalendar.data.Done
import com.syvefen.readerscalendar.data.Proposal

/** One line of the conversation: yours, the model's, a problem, a question you answer, or a
 *  report of what was done. The question carries its own answer as observable state. */
sealed class Line {
    class Asked(val text: String) : Line()
    class Answer(val text: String) : Line()
    class Problem(val text: String) : Line()
    class Written(val done: Done) : Line()
    class Question(val proposal: Proposal) : Line() {
        /**
         * Null until the user answers, then true or false; being Compose state, setting it redraws
         * the question.
         */
        var yes by mutableStateOf<Boolean?>(null)
    }
}
