package ru.zentavex.features.games.durak

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one breaks previously saved data.
 */
@Serializable
enum class BoutPhase {
    ATTACK, // Атакующий выбирает первую карту
    DEFEND, // Защищающийся должен побить
    THROW_IN, // Атакующий может подбросить карты того же номинала
    TAKING, // Защищающийся берет карты
}
