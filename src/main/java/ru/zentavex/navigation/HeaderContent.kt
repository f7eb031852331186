package ru.zentavex.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.games.engine.GameRecord

/**
 * The top bar: the page's symbol and label, and under them the room status, joined by the game's
 * title while a game exists. The status bar inset is padded here, since the app draws edge to edge.
 */
@Composable
internal fun HeaderContent(page: Page, game: GameRecord?, room: RoomState) = Surface(color = MaterialTheme.colorScheme.background) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(page.icon, fontSize = 26.sp, color = MaterialTheme.colorScheme.primary)
        Column {
            Text(page.label, style = MaterialTheme.typography.titleLarge)
            Text(
                listOfNotNull(room.status.label, game?.kind?.title).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
