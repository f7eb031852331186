/*
 * Connection states, each with a Russian label string for the user to see.
 */
package ru.zentavex.core.session

enum class ConnectionStatus(val label: String) {
    IDLE("Нет соединения"),
    WAITING("Ожидаем собеседника"),
    CONNECTING("Подключаемся"),
    CONNECTED("На связи"),
    RETRY("Восстанавливаем связь"),
    BLUETOOTH_OFF("Bluetooth выключен"),
    ERROR("Ошибка соединения"),
}
