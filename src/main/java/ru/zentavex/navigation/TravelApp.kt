package ru.zentavex.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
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
import ru.zentavex.features.profile.ThemeMode
import ru.zentavex.ui.theme.TravelTheme

@Composable
internal fun TravelApp(
    model: TravelViewModel,
    openChat: StateFlow<Int>,
    host: () -> Unit,
    find: () -> Unit,
    join: (String) -> Unit,
    resumeRoom: () -> Unit,
    stop: () -> Unit,
    stopScan: () -> Unit,
    permissions: () -> Unit,
    notifications: () -> Unit,
) {
    val settings by model.settings.collectAsStateWithLifecycle()
    val room by model.room.collectAsStateWithLifecycle()
    val radio by model.bluetooth.collectAsStateWithLifecycle()
    val game by model.game.collectAsStateWithLifecycle()
    val messages by model.messages.collectAsStateWithLifecycle()
    val opening by openChat.collectAsStateWithLifecycle()
    val notice by model.notice.collectAsStateWithLifecycle()
    var page by rememberSaveable { mutableStateOf(Page.HOME) }
    var gameMenu by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    val snack = remember { SnackbarHostState() }
    // Holds saved state for content that leaves composition when Crossfade switches pages, keyed
    // by the strings given to SaveableStateProvider.
    val matchState = rememberSaveableStateHolder()
    // The selected match tab starts over whenever the game or the page changes.
    var matchTab by rememberSaveable(game?.id, page) { mutableIntStateOf(0) }

    LaunchedEffect(opening) {
        // Each new opening value switches to CHAT once; the initial zero and unchanged values do
        // nothing.
        if (opening > 0) page = Page.CHAT
    }
    LaunchedEffect(notice) {
        notice?.let { text ->
            snack.showSnackbar(text)
            // Clear the notice only if it still holds the text just shown, so a newer notice
            // posted while the snackbar was up is not wiped.
            if (model.notice.value == text) model.notice.value = null
        }
    }
    // Keyed on details only, so a later status change alone does not show the same text again;
    // details arriving while not connected are never shown.
    LaunchedEffect(room.details) {
        room.details?.let { text ->
            if (room.status == ConnectionStatus.CONNECTED) snack.showSnackbar(text)
        }
    }

    BackHandler(enabled = page == Page.SEARCH || page == Page.MATCH || editing) {
        // Order matters: closing the profile editor wins over any page, and leaving SEARCH must
        // stop the scan first.
        when {
            editing -> editing = false
            page == Page.SEARCH -> { stopScan(); page = Page.HOME }
            // Page changes reset matchTab, so a value of 1 here means the chat tab of MATCH is
            // open; Back returns to the standings tab before leaving the page.
            matchTab == 1 -> matchTab = 0
            else -> page = Page.GAMES
        }
    }

    // Falls back to SYSTEM until settings arrive.
    TravelTheme(settings?.theme ?: ThemeMode.SYSTEM) {
        val current = settings
        val profile = current?.profile
        // Settings not loaded yet: show an empty surface rather than the profile screen or the
        // navigation bar.
        if (current == null) {
            Surface(Modifier.fillMaxSize()) {}
        } else if (profile == null || editing) {
            Scaffold(snackbarHost = { SnackbarHost(snack) }) { padding ->
                ProfileScreen(model.engine, profile, editing, { editing = false }, Modifier.padding(padding))
            }
        } else {
            Scaffold(
                topBar = { HeaderContent(page, game, room) },
                bottomBar = {
                    NavigationBar {
                        // Every tab stops the scan first, so leaving SEARCH through the bar never
                        // leaves it running.
                        NavigationBarItem(page == Page.HOME, { stopScan(); page = Page.HOME }, { Icon(Icons.Filled.Home, null) }, label = { Text("Главная") })
                        NavigationBarItem(
                            selected = page == Page.GAMES || page == Page.MATCH,
                            onClick = { stopScan(); page = Page.GAMES },
                            modifier = Modifier.testTag("top-game"),
                            icon = { Icon(Icons.Filled.History, null) },
                            label = { Text("Игра") },
                        )
                        NavigationBarItem(
                            selected = page == Page.SETTINGS || page == Page.PROFILE,
                            onClick = { stopScan(); page = Page.SETTINGS },
                            icon = { Icon(Icons.Filled.Settings, null) },
                            label = { Text("Настройки") },
                        )
                    }
                },
                snackbarHost = { SnackbarHost(snack) },
                containerColor = MaterialTheme.colorScheme.background,
            ) { padding ->
                Crossfade(
                    targetState = page,
                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                    label = "page",
                    modifier = Modifier.padding(padding).fillMaxSize(),
                ) { selected ->
                    Box(Modifier.fillMaxSize()) {
                        when (selected) {
                            Page.HOME -> HomeScreen(
                                profile = profile,
                                room = room,
                                game = game,
                                unread = room.unread,
                                hasMatch = game != null,
                                onHost = host,
                                onFind = find,
                                onJoin = join,
                                onDetails = { page = Page.GAME_DETAILS },
                                onResume = resumeRoom,
                                onStop = stop,
                                onOpenMatch = { page = Page.MATCH },
                                onOpenGames = { page = Page.GAMES },
                                onProfile = { stopScan(); editing = true },
                            )
                            Page.SEARCH -> SearchScreen(
                                bluetooth = radio,
                                status = room.status,
                                onReturn = { stopScan(); page = Page.HOME },
                                onRefresh = { find() },
                                onConnect = join,
                                onAllow = permissions,
                                onNotifications = notifications,
                            )
                            Page.GAMES -> TournamentScreen(
                                game = game,
                                history = current.preferences?.history.orEmpty(),
                                onAdd = { gameMenu = true },
                                onOpen = { matchTab = 0; page = Page.MATCH },
                            )
                            Page.GAME_DETAILS -> GameDetailsScreen(room, game) { page = Page.MATCH }
                            // With no game, MATCH falls back to the saved history.
                            Page.MATCH -> if (game == null) EmptyTournamentContent(current.preferences?.history.orEmpty()) {} else {
                                val match = game!!
                                val key = match.id
                                // The same key is used on the CHAT page, so the chat keeps its
                                // saved state when moving between the MATCH tab and that page.
                                val chatStorageKey = "chat_$key"
                                // Counts at least every peer plus this device, e.g. players 2 with
                                // 3 peers gives 4.
                                val totalPlayers = maxOf(match.players, room.peers + 1)
                                val escapeKey = match.escapeSessionId
                                val standingsContent: @Composable () -> Unit =
                                    if (escapeKey != null) {
                                        {
                                            // State is kept per escape session, so one session's
                                            // saved state never appears in another.
                                            matchState.SaveableStateProvider("escape_$escapeKey") {
                                                EscapeStandingsContent(
                                                    session = model.escape,
                                                    localPeerId = model.localPeerId,
                                                    totalPlayers = totalPlayers,
                                                    onChat = { matchTab = 1 },
                                                )
                                            }
                                        }
                                    } else {
                                        {
                                            // State is kept per game id, so standings state from
                                            // one game does not carry over to the next.
                                            matchState.SaveableStateProvider("tournament_$key") {
                                                // Takes the largest of the two scores and the two
                                                // symbol counts, e.g. first 1, second 2, three CROSS
                                                // and one CIRCLE filled gives 3.
                                                val victories = maxOf(
                                                    game!!.first,
                                                    game!!.second,
                                                    game!!.filled.count { it == GameSymbol.CROSS },
                                                    game!!.filled.count { it == GameSymbol.CIRCLE },
                                                )
                                                val format = current.preferences?.format ?: TournamentFormat.BEST_OF_3
                                                TournamentBracketContent(
                                                    game = game!!,
                                                    game!!.status,
                                                    victories,
                                                    game!!.draws,
                                                    game!!.round,
                                                    format,
                                                    totalPlayers,
                                                    onChat = { matchTab = 1 },
                                                )
                                            }
                                        }
                                    }
                                MatchScreen(
                                    game = match,
                                    danger = false,
                                    selectedTab = matchTab,
                                    onTab = { matchTab = it },
                                    standingsContent = standingsContent,
                                    chatContent = {
                                        matchState.SaveableStateProvider(chatStorageKey) {
                                            ChatContent(
                                                game = match,
                                                messages = messages,
                                                draft = draft,
                                                onDraft = { draft = it },
                                                onSend = {
                                                    if (model.sendMessage(draft)) draft = ""
                                                },
                                            )
                                        }
                                    },
                                    onMove = model::move,
                                    onSurrender = model::surrender,
                                )
                            }
                            // The CHAT page needs a game; without one it offers to resume the
                            // room.
                            Page.CHAT -> game?.let { match ->
                                val chatStorageKey = "chat_${match.id}"
                                matchState.SaveableStateProvider(chatStorageKey) {
                                    ChatContent(
                                        game = match,
                                        messages = messages,
                                        draft = draft,
                                        onDraft = { draft = it },
                                        onSend = {
                                            if (model.sendMessage(draft)) draft = ""
                                        },
                                    )
                                }
                            } ?: EmptyMatchContent { resumeRoom() }
                            Page.SETTINGS -> SettingsScreen(
                                settings = current,
                                onTheme = { model.theme(it) },
                                onFormat = { model.format(it) },
                                onHaptics = { model.haptics(it) },
                                onReconnect = { room.room.id.takeIf(String::isNotEmpty)?.let { resumeRoom() } },
                                onProfile = { stopScan(); editing = true },
                                onHistory = {},
                            )
                            // Editing from this page returns to SETTINGS instead of clearing the
                            // editing flag.
                            Page.PROFILE -> ProfileScreen(model.engine, profile, true, { page = Page.SETTINGS })
                        }
                    }
                }
            }
            // The dialog sits inside the profile branch, so it only appears when a profile exists
            // and is not being edited; gameMenu survives configuration changes.
            if (gameMenu) {
                AlertDialog(
                    onDismissRequest = { gameMenu = false },
                    confirmButton = {
                        TextButton(onClick = { gameMenu = false }) { Text("Закрыть") }
                    },
                    title = { Text("Игра") },
                    text = {
                        TextButton(
                            onClick = { gameMenu = false; model.create("minigames"); page = Page.GAMES },
                        ) { Text("Создать минигру") }
                    },
                )
            }
        }
    }
}
