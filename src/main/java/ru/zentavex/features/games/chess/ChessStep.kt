/*
 * Describes one chess move between two integer board indices; promotion stays null unless a
 * character is supplied.
 */
package ru.zentavex.features.games.chess

data class ChessStep(
    val from: Int,
    val to: Int,
    val promotion: Char? = null,
)
