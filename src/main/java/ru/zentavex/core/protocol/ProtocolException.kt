package ru.zentavex.core.protocol

import java.io.IOException

/** Нарушение wire-формата. */
class ProtocolException(message: String, cause: Throwable? = null) : IOException(message, cause)
