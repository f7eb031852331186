/*
 * Result of receiving: accepted flag, plus an optional new message or error.
 */
package ru.zentavex.core.session

data class ReceiveResult(val accepted: Boolean, val newMessage: String? = null, val error: String? = null)
