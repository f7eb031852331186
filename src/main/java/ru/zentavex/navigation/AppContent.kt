package ru.zentavex.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zentavex.core.bluetooth.BluetoothState
import ru.zentavex.core.database.MessageRow
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.profile.AppPreferences

/**
 * Owns the AnimatedContent block for top level screens. The Box applies the scaffold's inner
 * padding once for every screen, and its TopCenter alignment centres the width-capped content
 * horizontally.
 */
@Composable
internal fun AppContent(
    page: MutableState<Page>,
    profile: Profile,
    preferences: AppPreferences,
    onHost: () -> Unit,
    onFind: () -> Unit,
    onResumeRoom: () -> Unit,
    onStop: () -> Unit,
    onRequestPermissions: () -> Unit,
    onStopScan: () -> Unit,
    onJoin: (String) -> Unit,
    draft: MutableState<String>,
    model: TravelViewModel,
    gameMenu: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    onOpenNotifications: () -> Unit,
    roomState: State<RoomState>,
    radio: State<BluetoothState>,
    messages: State<List<MessageRow>>,
    gameState: State<GameRecord?>,
    selectedMatchTab: MutableIntState,
    matchNavigationState: SaveableStateHolder,
    innerPad: PaddingValues
) = Box(
    Modifier.fillMaxSize().padding(innerPad),
    contentAlignment = Alignment.TopCenter
) {
    // Transitions run whenever page.value changes, for example through TravelPageContent. Inside the
    // lambda use target, not page.value, so an outgoing screen keeps drawing its own page while
    // animating out. Width caps at 660dp.
    AnimatedContent(
        page.value,
        modifier = Modifier.widthIn(max = 660.dp).fillMaxWidth().fillMaxHeight(),
        label = "Экран"
    ) { target ->
        when (target) {
            // The chat screen gets State holders rather than values, so its reads happen inside
            // ChatContent. Opening the match tab resets the selected index to 0 and shows MATCH, as
            // the CHAT branch of TravelPageContent does. The game menu button only opens
            // the game menu; GameMenuButton closes it. Both branches bind the same
            // moreHistory callback.
            Page.CHAT -> ChatContent(
                roomState = roomState,
                messages = messages,
                gameState = gameState,
                draft = draft,
                onDraft = { draft.value = it },
                // Clear the draft only if it was not edited while sending
                onSend = { val value = draft.value; model.send(value) { if (draft.value == value) draft.value = "" } },
                gameMenu = { gameMenu.value = true },
                onMatchTab = { selectedMatchTab.intValue = 0; page.value = Page.MATCH },
                onMoreHistory = model::moreHistory
            )
            else -> TravelPageContent(
                profile, preferences, onHost, page, onFind, onResumeRoom, onStop, onRequestPermissions, onStopScan,
                onJoin, draft, model, gameMenu, editing, onOpenNotifications, roomState, radio, messages, gameState,
                selectedMatchTab, matchNavigationState,
            ).invoke(this, target)
        }
    }
}
