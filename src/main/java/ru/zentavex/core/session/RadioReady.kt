/*
 * Combines the Bluetooth enabled flag with the result of radio.permitted() into one readiness
 * flag.
 */
package ru.zentavex.core.session

import ru.zentavex.core.bluetooth.BluetoothState

internal fun RoomSession.isRadioReady(state: BluetoothState): Boolean {
    return state.enabled || !radio.permitted()
}
