/*
 * Renders two stateless Compose screens that read connection state and report every user action
 * through caller-supplied lambdas. Home shows the profile, a banner that changes once a
 * conversation has a peer, and a set of actions chosen by the room's connection status. Search
 * shows the Bluetooth scan state and the devices found, and passes the chosen device's address to
 * the caller.
 */
package ru.zentavex.features.connection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.zentavex.core.bluetooth.BluetoothState
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.session.ConnectionStatus
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.profile.AppPreferences
import ru.zentavex.features.profile.avatars
import ru.zentavex.ui.components.Avatar
import ru.zentavex.ui.components.EmptyPanel
import ru.zentavex.ui.components.PageColumn
import ru.zentavex.ui.components.ScreenHeading

@Composable
fun Home(
    profile: Profile,
    settings: AppPreferences,
    room: RoomState,
    host: () -> Unit,
    search: () -> Unit,
    resume: () -> Unit,
    stop: () -> Unit,
    onChat: () -> Unit,
) = PageColumn {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatars[profile.avatar])
        Text(profile.name, style = MaterialTheme.typography.titleMedium)
    }
    // Busy covers every status except IDLE and ERROR, including CONNECTED. In that case only the
    // hint and the close button appear; otherwise the host, search, resume and reset actions are
    // offered.
    val busy = room.status != ConnectionStatus.IDLE && room.status != ConnectionStatus.ERROR
    // A peer exists only while the room holds a conversation. It switches the banner heading and
    // subtitle, and it alone makes the chat button appear.
    val peer = room.conversation?.peer
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF124239), Color(0xFF236957))),
                RoundedCornerShape(30.dp),
            )
            .padding(24.dp),
        contentAlignment = Alignment.TopStart,
    ) { Column(
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (peer == null) "Хорошей\nдороги!" else "Вы в пути\nвместе",
            color = Color.White,
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            text = peer?.let { "${avatars[it.avatar]}  ${it.name}" } ?: "Чат и игры по Bluetooth.",
            color = Color(0xFFE1F4EA),
        )
        if (peer != null) {
            Button(
                onChat,
                colors = ButtonDefaults.buttonColors(Color(0xFFD5F3E4), Color(0xFF11382B)),
            ) { Text("Открыть чат") }
        }
    } }
    // Details show in the error colour for any status except CONNECTED, so a leftover message is
    // hidden once the link is up.
    if (room.status != ConnectionStatus.CONNECTED) room.details?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (busy) {
        Text(
            when (room.status) {
                ConnectionStatus.WAITING -> "Попросите собеседника найти ваш телефон в приложении."
                ConnectionStatus.BLUETOOTH_OFF -> "Включите Bluetooth, чтобы продолжить."
                ConnectionStatus.RETRY -> "Когда собеседник снова будет рядом, соединение восстановится."
                else -> room.status.label
            }
        )
        // The same stop callback serves both closing an active session here and resetting after
        // ERROR below.
        OutlinedButton(onClick = stop, modifier = Modifier.fillMaxWidth()) { Text("Закрыть") }
    } else {
        Button(onClick = host, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Открыть")
        }
        OutlinedButton(onClick = search, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Найти друга")
        }
        // Resume is offered only when the preferences still hold a saved room, whatever the
        // current status.
        if (settings.room != null) TextButton(onClick = resume, modifier = Modifier.fillMaxWidth()) {
            Text("Вернуться")
        }
        // Because ERROR is not busy, the user sees the normal start actions plus this reset
        // button.
        if (room.status == ConnectionStatus.ERROR) TextButton(onClick = stop, modifier = Modifier.fillMaxWidth()) {
            Text("Сбросить")
        }
    }
}

@Composable
fun Search(radio: BluetoothState, room: RoomState, find: () -> Unit, permissions: () -> Unit, join: (String) -> Unit) = PageColumn {
    ScreenHeading("Устройства рядом", "На втором телефоне откройте комнату и разрешите видимость.")
    // The warning and permission shortcut are added when the radio is off, but the search button
    // below stays enabled.
    if (!radio.enabled) {
        Text("Для поиска включите Bluetooth и разрешите доступ к устройствам поблизости.")
        TextButton(onClick = permissions) { Text("Исправить разрешения") }
    }
    // While a scan runs, the button is disabled and relabelled, so a second scan cannot be started
    // from here.
    Button(onClick = find, enabled = !radio.scanning) { Text(if (radio.scanning) "Идёт поиск" else "Найти") }
    if (radio.scanning) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    room.details?.let { Text(it) }
    // Tapping a card passes only the device address to join; the name is shown for display.
    radio.devices.forEach { device ->
        Card(onClick = { join(device.address) }, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(device.name)
                Text(device.address, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The empty panel needs both conditions, so during a scan with no results only the progress
    // bar shows.
    if (!radio.scanning && radio.devices.isEmpty()) EmptyPanel(
        icon = "⌕",
        title = "Пока никого нет",
        text = "Откройте комнату на втором телефоне и повторите поиск.",
    )
}
