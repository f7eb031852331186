/*
 * Describes one draughts move between two integer board indices, with an optional victim index
 * that defaults to null.
 */
package ru.zentavex.features.games.checkers

data class DraughtsStep(
    val from: Int,
    val to: Int,
    val victim: Int? = null,
)
