/*
 * An IOException that keeps the protocol version number it rejected.
 */
package ru.zentavex.core.protocol

import java.io.IOException

class VersionMismatch(val found: Int) : IOException("Версия протокола $found не поддерживается")
