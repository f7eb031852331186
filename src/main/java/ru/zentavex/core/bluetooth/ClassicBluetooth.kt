/*
 * Lists the Android 12+ Bluetooth runtime permissions for nearby device work.
 */
package ru.zentavex.core.bluetooth

import android.Manifest

val nearbyPermissions = arrayOf(
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_ADVERTISE,
)
