/*
 * Serializable enum of the five supported games, each carrying a display title in Russian, a
 * single icon symbol and a short description for showing to players.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable

@Serializable
enum class GameKind(val title: String, val icon: String, val description: String) {
    TIC_TAC_TOE("Крестики-нолики", "✕", "Три в ряд на поле 3 × 3"),
    BATTLESHIP("Морской бой", "⚓", "Найдите и потопите флот"),
    CHECKERS("Шашки", "◈", "Русские шашки на доске 8 × 8"),
    CHESS("Шахматы", "♞", "Классическая партия на доске 8 × 8"),
    DURAK("Подкидной дурак", "♠", "Карточная игра на двоих"),
}
