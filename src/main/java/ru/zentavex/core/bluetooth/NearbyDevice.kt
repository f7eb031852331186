/*
 * Describes one discovered device: its address, display name and pairing state.
 */
package ru.zentavex.core.bluetooth

data class NearbyDevice(
    val address: String,
    val name: String,
    val paired: Boolean,
)
