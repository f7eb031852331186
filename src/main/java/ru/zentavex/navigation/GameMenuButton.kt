/*
 * Writes false to the MutableState<Boolean> that AppContent's chat branch sets to true, so
 * pressing this button undoes that menu-opening callback.
 */
package ru.zentavex.navigation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Closes the game menu when pressed.
 */
@Composable
internal fun GameMenuButton(gameMenu: MutableState<Boolean>) {
    TextButton(
        onClick = {
            gameMenu.value = false
        }
    ) {
        Text(
            text = "Игры"
        )
    }
}
