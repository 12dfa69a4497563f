/*
 * Formats digits typed into a time field as hours and minutes, and parses the displayed text back
 * into a LocalTime. apply takes the whole field text after each edit and returns the text to show.
 */
package com.syvefen.readerscalendar.ui

import java.time.LocalTime

/**
 * Masque d'heure minimal : que des chiffres, "HH:MM".
 * Chaque saisie retape l'heure complète.
 * Le séparateur bouge pour laisser minutes[2] et heures complètes[2];
 * `cut` mémorise les séparateurs explicites (:,.h) d'un choix humain.
 */
class TimeMask(initial: String) {
    private var digits = initial.filter(Char::isDigit).take(4)
    private var cut: Int? = null

    /**
     * An explicit cut wins. Otherwise, 2 digits stay as hours unless they exceed 23, and 3 digits
     * keep one hour digit when the last two are valid minutes: 123 gives 1:23, and 178 gives 17:8.
     */
    private fun hourLen(): Int = cut?.let { minOf(it, digits.length) }
        ?: when (digits.length) {
            0, 1 -> digits.length
            2 -> if (digits.toInt() <= 23) 2 else 1
            3 -> if (digits.drop(1).toInt() <= 59) 1 else 2
            else -> 2
        }

    val text: String get() = digits.take(hourLen()) + ":" + digits.drop(hourLen())

    fun apply(typed: String): String {
        val d = typed.filter(Char::isDigit)
        val s = typed.count { it in ":.,hH" }
        // Unchanged digits mean only separators changed. With none left, the colon was erased and
        // the last hour digit goes, so 12:30 becomes 1:30. An extra separator fixes the hours shown,
        // so 1:23: stays 1:23, and 1:: then 2 gives 1:2.
        if (d == digits) when {
            s == 0 && digits.isNotEmpty() -> {
                val h = hourLen()
                digits = digits.take(h - 1) + digits.drop(h) // - : on retire un chiffre de l'heure
                cut = null
            }
            s > 1 && digits.isNotEmpty() -> cut = hourLen()
        } else {
            if (!d.startsWith(digits)) cut = null // correction ou réparation : auto
            cut?.let { if (d.length < it) cut = null }
            digits = d.take(cut?.plus(2) ?: 4)
        }
        return text
    }

    companion object {
        fun parse(text: String): LocalTime? {
            val i = text.indexOf(':'); if (i < 0) return null
            val h = text.substring(0, i).toIntOrNull() ?: return null
            // A single minute digit counts as tens: 9:5 parses as 09:50, and 12: parses as 12:00.
            val m = text.substring(i + 1).let { if (it.isEmpty()) 0 else it.padEnd(2, '0').toIntOrNull() ?: return null }
            if (h !in 0..23 || m !in 0..59) return null
            return LocalTime.of(h, m)
        }
    }
}
