package com.syvefen.readerscalendar.data

/** Un VEVENT .ics : détail de base + éventuelles dates exclues (EXDATE) + UID. */
data class IcsEvent(
    val details: EventDetails,
    val exdate: String? = null,
    val uid: String = "",
)
