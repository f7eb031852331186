/*
 * Holds Bluetooth support, on/off state, scanning flag and found devices.
 */
package ru.zentavex.core.bluetooth

data class BluetoothState(
    val supported: Boolean,
    val enabled: Boolean,
    val scanning: Boolean = false,
    val devices: List<NearbyDevice> = emptyList(),
)
