package ru.zentavex.features.games.battleship

import kotlinx.serialization.Serializable

/**
 * Состояние одной клетки доски.
 */
@Serializable
enum class SeaCell {
    /** Ничего. */
    WATER,

    /** Корабль, по которому ещё не попали. */
    SHIP,

    /** Промах по пустой клетке. */
    MISS,

    /** Попадание в корабль, который ещё не потоплен. */
    HIT,

    /** Клетка потопленного корабля. */
    SUNK,
}
