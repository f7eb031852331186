package ru.zentavex.core.session

import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zentavex.MainActivity
import ru.zentavex.Peer
import ru.zentavex.Phones
import ru.zentavex.core.bluetooth.RoomService
import ru.zentavex.features.profile.Preferences

/** Finding the other phone on the search page and joining its room, as a person does. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class FindAndJoinTest {
    @get:Rule(order = 0) val phones = Phones()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aFoundDeviceIsListedAndTappingItJoinsItsRoom() {
        runBlocking { Preferences(phones.app).profile("Вася", 1) }
        val adapter = Peer.adapter()
        val paired = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(paired).setName("Galaxy Бориса")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        waitText("Найти друга")
        compose.onNodeWithText("Найти друга").performClick()
        // Each card shows the phone's name with its address under it.
        waitText("Galaxy Бориса")
        compose.onNodeWithText(paired.address).assertExists()
        compose.onNodeWithText("Идёт поиск").assertIsNotEnabled()
        // The scan reports the other phone.
        val peer = Peer.hosting()
        phones.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer.socket.remoteDevice))
        // A phone without a name is named by the end of its address.
        waitText("Устройство 55:66")
        compose.onNodeWithText(Peer.ADDRESS).assertExists()
        compose.onNodeWithText("Устройство 55:66").performClick()
        compose.waitForIdle()
        assertFalse(adapter.isDiscovering)
        // Android starts the room service MainActivity asked for.
        val asked = shadowOf(phones.app).nextStartedService
        assertEquals(RoomService.GUEST, asked.action)
        phones.room(asked.action!!, asked.getStringExtra(RoomService.ADDRESS))
        peer.handshake()
        waitText("На связи")
        waitText("Аня")
    }
}
