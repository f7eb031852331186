/*
 * Lists six screens, each pairing a Russian display label with a one-character symbol icon.
 */
package ru.zentavex.navigation

enum class Page(val label: String, val icon: String) {
    HOME("Главная", "⌂"), CHAT("Чат", "◌"), GAMES("Игры", "◇"),
    SETTINGS("Настройки", "⚙"), SEARCH("Устройства", "⌕"), MATCH("Партия", "✦")
}
