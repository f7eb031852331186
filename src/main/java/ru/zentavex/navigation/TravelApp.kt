/*
 * Binds the flows of TravelViewModel and the caller's callbacks into one themed screen. Model
 * flows are collected as lifecycle-aware state, and the page, menu, editing, draft and match-tab
 * values live in saveable state. Those State holders go to AppContent itself, so both composables
 * read and write the same values. The screen shows an empty surface until settings load, then
 * ProfileForm if there is no profile or while editing, and otherwise a Scaffold with a header, a
 * three-item bottom bar and the page content. Effects send chat-open signals to the CHAT page and
 * show notices and room details in the snackbar.
 */
package ru.zentavex.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import ru.zentavex.core.session.ConnectionStatus
import ru.zentavex.features.profile.ProfileForm
import ru.zentavex.features.profile.ThemeMode
import ru.zentavex.ui.theme.TravelTheme

@Composable
internal fun TravelApp(
    model: TravelViewModel,
    openChatChanges: StateFlow<Int>,
    onHost: () -> Unit,
    onDiscover: () -> Unit,
    onJoin: (String) -> Unit,
    onResumeJoin: () -> Unit,
    onDisconnect: () -> Unit,
    onStopDiscovery: () -> Unit,
    onOpenSettings: () -> Unit,
    onRequestNotifications: () -> Unit,
) {
    // Null until settings load; the theme and the blank-surface branch below both depend on this.
    val settings by model.settings.collectAsStateWithLifecycle()
    // AppContent takes the State holders themselves; the delegates below read the same holders.
    val roomState = model.room.collectAsStateWithLifecycle(); val room by roomState
    val radio = model.bluetooth.collectAsStateWithLifecycle()
    val gameState = model.game.collectAsStateWithLifecycle(); val game by gameState
    val messages = model.messages.collectAsStateWithLifecycle()
    val opening by openChatChanges.collectAsStateWithLifecycle()
    val notice by model.notice.collectAsStateWithLifecycle()
    val pageState = rememberSaveable { mutableStateOf(Page.HOME) }; var page by pageState
    val gameMenuState = rememberSaveable { mutableStateOf(false) }; var gameMenu by gameMenuState
    val editingState = rememberSaveable { mutableStateOf(false) }; var editing by editingState
    val draft = rememberSaveable { mutableStateOf("") }
    val snack = remember { SnackbarHostState() }
    // Holds saved state for content that leaves composition when AnimatedContent switches pages, keyed
    // by the strings given to SaveableStateProvider.
    val matchState = rememberSaveableStateHolder()
    // The selected match tab starts over whenever the game or the page changes.
    val matchTabState = rememberSaveable(game?.id, page) { mutableIntStateOf(0) }; var matchTab by matchTabState

    // The effect reruns whenever the counter changes, and only positive values navigate, so the
    // starting value of 0 leaves the page alone.
    LaunchedEffect(opening) {
        if (opening > 0) page = Page.CHAT
    }
    // Keyed on the notice text, so setting the same text again does not show a second snackbar
    // while the effect is still running.
    LaunchedEffect(notice) {
        notice?.let { text ->
            snack.showSnackbar(text)
            // showSnackbar suspends until the snackbar goes away, so the notice is cleared only if
            // it still holds this text; a newer notice set in the meantime is kept.
            if (model.notice.value == text) model.notice.value = null
        }
    }
    // Details arriving while the room is not CONNECTED are skipped, and they are not shown later
    // unless the details value changes again.
    LaunchedEffect(room.details) {
        room.details?.let { text ->
            if (room.status == ConnectionStatus.CONNECTED) snack.showSnackbar(text)
        }
    }

    // Back is only intercepted in these three cases; on HOME, GAMES, SETTINGS and CHAT with no
    // form open, it goes to the default handling.
    BackHandler(enabled = page == Page.SEARCH || page == Page.MATCH || editing) {
        when {
            // Checked first, so an open profile form closes before any page change, even when the
            // page underneath is SEARCH or MATCH.
            editing -> editing = false
            // Discovery is stopped before leaving SEARCH, the same as when a bottom-bar item is
            // tapped.
            page == Page.SEARCH -> { onStopDiscovery(); page = Page.HOME }
            // Page changes reset matchTab, so a value of 1 here means the chat tab of MATCH is
            // open; Back returns to the game tab before leaving the page.
            matchTab == 1 -> matchTab = 0
            else -> page = Page.GAMES
        }
    }

    // Falls back to SYSTEM while settings are still null, so the blank surface below still gets a
    // theme.
    TravelTheme(settings?.theme ?: ThemeMode.SYSTEM) {
        val current = settings
        val profile = current?.profile
        if (current == null) {
            Surface(Modifier.fillMaxSize()) {}
        } else if (profile == null || editing) {
            Scaffold(snackbarHost = { SnackbarHost(snack) }) { padding ->
                // Saving returns to the page that was showing: HOME on the first run.
                ProfileForm(profile, Modifier.padding(padding)) { name, avatar -> model.profile(name, avatar) { editing = false } }
            }
        } else {
            Scaffold(
                topBar = { HeaderContent(page, game, room) },
                bottomBar = {
                    NavigationBar {
                        // Every bottom-bar item calls onStopDiscovery before switching pages, so
                        // leaving SEARCH through the bar ends discovery.
                        NavigationBarItem(page == Page.HOME, { onStopDiscovery(); page = Page.HOME }, { Icon(Icons.Filled.Home, null) }, label = { Text("Главная") })
                        // Shown as selected on MATCH too, and tapping it from MATCH goes back to
                        // the GAMES list.
                        NavigationBarItem(
                            selected = page == Page.GAMES || page == Page.MATCH,
                            onClick = { onStopDiscovery(); page = Page.GAMES },
                            modifier = Modifier.testTag("top-game"),
                            icon = { Icon(Icons.Filled.History, null) },
                            label = { Text("Игра") },
                        )
                        NavigationBarItem(
                            selected = page == Page.SETTINGS,
                            onClick = { onStopDiscovery(); page = Page.SETTINGS },
                            icon = { Icon(Icons.Filled.Settings, null) },
                            label = { Text("Настройки") },
                        )
                    }
                },
                snackbarHost = { SnackbarHost(snack) },
                containerColor = MaterialTheme.colorScheme.background,
            ) { padding ->
                AppContent(
                    pageState, profile, current, onHost, onDiscover, onResumeJoin, onDisconnect, onOpenSettings,
                    onStopDiscovery, onJoin, draft, model, gameMenuState, editingState, onRequestNotifications,
                    roomState, radio, messages, gameState, matchTabState, matchState, padding,
                )
            }
            // Drawn after the Scaffold so it sits on top of it; it can only appear in this branch,
            // where settings and a profile both exist and the form is closed.
            if (gameMenu) {
                AlertDialog(
                    onDismissRequest = { gameMenu = false },
                    confirmButton = {
                        TextButton(onClick = { gameMenu = false }) { Text("Закрыть") }
                    },
                    title = { Text("Игра") },
                    text = {
                        TextButton(
                            onClick = { gameMenu = false; page = Page.GAMES },
                        ) { Text("Создать минигру") }
                    },
                )
            }
        }
    }
}
