/*
 * Lists the views the calendar can open on by default.
 */
package com.syvefen.readerscalendar.data

enum class DefaultView { AGENDA, WEEK, WORKDAYS, DAY, MONTH }
