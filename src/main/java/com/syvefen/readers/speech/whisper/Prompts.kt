/*
 * Initial prompts for whisper. Whisper continues in the style of the text it is prompted with, so a
 * short, well-punctuated sentence in the spoken language gets capitals, punctuation and numerals
 * written the way that language writes them.
 */
package com.syvefen.readers.speech.whisper

/**
 * Style prompts by language code.
 */
object Prompts {
    private val STYLE = mapOf(
        "en" to "Yes, that's right. On Tuesday, 3 May, at 10:30, we meet Anna at the station.",
        "de" to "Ja, genau. Am Dienstag, dem 3. Mai, um 10:30 Uhr treffen wir Anna am Bahnhof.",
        "fr" to "Oui, c'est ça. Mardi 3 mai, à 10 h 30, nous retrouvons Anna à la gare.",
        "es" to "Sí, eso es. El martes 3 de mayo, a las 10:30, vemos a Anna en la estación.",
        "it" to "Sì, esatto. Martedì 3 maggio, alle 10:30, incontriamo Anna alla stazione.",
        "nl" to "Ja, dat klopt. Op dinsdag 3 mei om 10.30 uur zien we Anna op het station.",
        "pt" to "Sim, isso mesmo. Na terça-feira, 3 de maio, às 10h30, encontramos a Anna na estação.",
    )

    /** The prompt for [language], or null for an unknown or missing language. */
    fun style(language: String?): String? = language?.let { STYLE[it] }
}
