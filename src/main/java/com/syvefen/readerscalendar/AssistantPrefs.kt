/*
 * Keeps the assistant's on/off switch, key and model in a private SharedPreferences file named
 * "assistant". Each value is mirrored in Compose state, so screens that read it recompose when a
 * save method changes it.
 */
package com.syvefen.readerscalendar

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readerscalendar.data.AssistantSpec

/** The assistant's switch, key and model, held as observable state and persisted. */
class AssistantPrefs(context: Context) {
    private val sp = context.getSharedPreferences("assistant", Context.MODE_PRIVATE)

    // Off unless the user turned it on.
    var enabled by mutableStateOf(sp.getBoolean("enabled", false))
        /**
         * Private setters mean only the save methods write, so state and stored value stay in
         * step.
         */
        private set
    var key by mutableStateOf(sp.getString("key", "") ?: "")
        private set
    // An unknown or missing model falls back to "opus".
    var model by mutableStateOf(
        sp.getString("model", null)?.takeIf { it in AssistantSpec.MODELS } ?: "opus"
    )
        private set

    /**
     * State changes at once, while apply() writes to disk asynchronously.
     */
    fun saveEnabled(on: Boolean) { enabled = on; sp.edit().putBoolean("enabled", on).apply() }
    /**
     * The key is trimmed before it is kept and stored, so " abc " becomes "abc".
     */
    fun saveKey(k: String) { key = k.trim(); sp.edit().putString("key", key).apply() }
    /**
     * Stored as given; on the next load, a value not in AssistantSpec.MODELS reads back as "opus".
     */
    fun saveModel(m: String) { model = m; sp.edit().putString("model", m).apply() }
}
