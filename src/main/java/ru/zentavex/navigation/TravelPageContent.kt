/*
 * Renders the screen for whichever navigation page is shown, feeding each feature screen the
 * current room, radio, message and game values plus the actions it may take. Every value is read
 * from a State handle inside the branch for that page, so only that page recomposes when those
 * values change. Navigation is done by writing page.value, and some actions combine it with other
 * work, such as starting a search, joining a device or sending a game invitation. The match page
 * adds a two-tab row driven by matchTab, and each tab's content keeps its saved state in
 * matchState under its own key.
 */
package ru.zentavex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.zentavex.core.bluetooth.BluetoothState
import ru.zentavex.core.database.MessageRow
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.chat.Chat
import ru.zentavex.features.connection.Home
import ru.zentavex.features.connection.Search
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.lobby.Catalog
import ru.zentavex.features.lobby.Match
import ru.zentavex.features.profile.AppPreferences
import ru.zentavex.features.settings.SettingsPage

/**
 * Keeps no state of its own: every value it changes lives in the MutableState and MutableIntState
 * objects passed in, so anyone else holding them sees the change.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class TravelPageContent(
    private val profile: Profile,
    private val preferences: AppPreferences,
    private val host: () -> Unit,
    private val page: MutableState<Page>,
    private val find: () -> Unit,
    private val resumeRoom: () -> Unit,
    private val stop: () -> Unit,
    private val permissions: () -> Unit,
    private val stopScan: () -> Unit,
    private val join: (String) -> Unit,
    private val draft: MutableState<String>,
    private val model: TravelViewModel,
    private val gameMenu: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val notifications: () -> Unit,
    private val room: State<RoomState>,
    private val radio: State<BluetoothState>,
    private val messages: State<List<MessageRow>>,
    private val game: State<GameRecord?>,
    private val matchTab: MutableIntState,
    private val matchState: SaveableStateHolder,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, shown: Page) {
        when (shown) {
            Page.HOME -> {
                val state = room.value
                // remember keyed on the handles returns the same function reference across
                // recompositions until a handle changes, so Home receives a stable callback.
                val onFind = remember(page, find) { ::openSearch }
                val onChat = remember(page) { ::openChatPage }
                Home(profile, preferences, state, host, onFind, resumeRoom, stop, onChat)
            }
            Page.SEARCH -> {
                val radioState = radio.value
                val state = room.value
                // Joining stops the scan first, then starts the join, then returns to HOME (see
                // joinDevice).
                val onJoin = remember(stopScan, join, page) { ::joinDevice }
                Search(radioState, state, find, permissions, onJoin)
            }
            Page.CHAT -> {
                val state = room.value
                val list = messages.value
                val record = game.value
                val text = draft.value
                val onDraft = remember(draft) { ::setDraft }
                // Sending clears the draft only if it is still the text that was sent once the
                // model reports back.
                val onSend = remember(draft, model) { ::sendDraft }
                val onMenu = remember(gameMenu) { ::openGameMenu }
                val onMatch = remember(page) { ::openMatchPage }
                val onMoreHistory = remember(model) { model::moreHistory }
                Chat(state, list, record, text, onDraft, onSend, onMenu, onMatch, onMoreHistory)
            }
            Page.GAMES -> {
                val state = room.value
                val record = game.value
                // Back from the catalog leads to the match page, not the plain chat page.
                val onBack = remember(page) { ::openMatchPage }
                val onInvite = remember(model, page) { ::inviteGame }
                Catalog(state, record, onBack, onInvite)
            }
            Page.MATCH -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Index 0 is the Game tab and 1 is the Chat tab, matching the order in
                // matchTabItems.
                PrimaryTabRow(selectedTabIndex = matchTab.intValue) {
                    matchTabItems()
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Each game keeps its own saved state; "pending" covers the time before a game exists
                    val id = if (matchTab.intValue == 0) game.value?.id ?: "pending" else "chat"
                    if (matchTab.intValue == 0) {
                        matchState.SaveableStateProvider(id) { matchPageContent() }
                    } else {
                        matchState.SaveableStateProvider(id) { chatPageContent() }
                    }
                }
            }
            Page.SETTINGS -> {
                val onTheme = ThemeReference(model)
                val onEdit = remember(editing) { ::openProfileEditor }
                SettingsPage(profile, preferences, onTheme, onEdit, permissions, notifications)
            }
        }
    }

    @Composable
    private fun matchTabItems() {
        // Clicking a tab writes matchTab directly, and both the row and the content below read
        // that value, so one write switches both.
        Tab(selected = matchTab.intValue == 0, onClick = { matchTab.intValue = 0 }, text = { Text("Game") })
        Tab(selected = matchTab.intValue == 1, onClick = { matchTab.intValue = 1 }, text = { Text("Chat") })
    }

    @Composable
    private fun matchPageContent() {
        // The third argument opens the game catalog; moves go straight to the model.
        Match(
            room.value,
            game.value,
            { page.value = Page.GAMES },
            model::play,
        )
    }

    @Composable
    private fun chatPageContent() {
        // Uses the same draft and send logic as the CHAT page, so text typed in one shows in the
        // other; its match action switches to tab 0 instead of changing page.
        Chat(
            room.value,
            messages.value,
            game.value,
            draft.value,
            ::setDraft,
            ::sendDraft,
            ::openGameMenu,
            { matchTab.intValue = 0 },
            model::moreHistory,
            true,
        )
    }

    /**
     * The page switches to SEARCH before find runs.
     */
    private fun openSearch() {
        page.value = Page.SEARCH
        find()
    }

    private fun joinDevice(address: String) {
        stopScan()
        join(address)
        page.value = Page.HOME
    }

    private fun openChatPage() {
        page.value = Page.CHAT
    }

    private fun setDraft(value: String) {
        draft.value = value
    }

    /**
     * The sent text is captured now. If the user sends "hi" and then types "hi there" before the
     * callback, the draft is kept; if it still reads "hi", it is cleared.
     */
    private fun sendDraft() {
        val sent = draft.value
        model.send(sent) { clearDraftIfUnchanged(sent) }
    }

    // Keeps text the user typed while the message was being sent
    private fun clearDraftIfUnchanged(sent: String) {
        if (draft.value == sent) {
            draft.value = ""
        }
    }

    /**
     * Only sets the flag; whatever reads gameMenu shows the menu.
     */
    private fun openGameMenu() {
        gameMenu.value = true
    }

    private fun openMatchPage() {
        page.value = Page.MATCH
    }

    /**
     * The invitation is sent before moving to the match page.
     */
    private fun inviteGame(kind: GameKind) {
        model.invite(kind)
        page.value = Page.MATCH
    }

    /**
     * Only sets the flag; whatever reads editing opens the editor.
     */
    private fun openProfileEditor() {
        editing.value = true
    }
}
