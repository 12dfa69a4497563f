package com.syvefen.readerscalendar.data

/** Une issue : texte + type normalisé + détail. */
class Outcome(val text: String, val kind: String = "", val detail: String = "")
