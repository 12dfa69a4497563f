package com.syvefen.readerscalendar.data

/**
 * One reply from a server: its status code and body.
 */
class HttpReply(val status: Int, val body: String)
