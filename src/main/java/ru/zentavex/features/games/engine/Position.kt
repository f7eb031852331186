/*
 * Result of one rules step; a non-null result makes Rules.update mark the game ended.
 */
package ru.zentavex.features.games.engine

data class Position<S>(val state: S, val turn: Side?, val winner: Side? = null, val result: String? = null)
