/*
 * Drives MainActivity's Compose UI under Robolectric at a fixed screen size, checking onboarding,
 * theme, page switching, Back handling and settings actions by clicking and typing. Helpers wait
 * for visible text, locate the single editable field and read laid-out text colours. Assertions
 * look at both the screen and TravelViewModel, fetched from the same activity through
 * ViewModelProvider. Android system state, such as Bluetooth discovery, started activities and
 * permission requests, is set up and read through Robolectric shadows. The preferences DataStore
 * is cleared before and after every test so each begins at the profile-creation screen.
 */
package ru.zentavex.navigation

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zentavex.MainActivity
import ru.zentavex.core.bluetooth.nearbyPermissions
import ru.zentavex.features.profile.ThemeMode
import ru.zentavex.features.profile.preferences

/** Profile, pages, Back and settings driven through MainActivity's real UI, as a person uses them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileSettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * ViewModelProvider on the activity returns the TravelViewModel already stored for it, so the
     * test sees the same state the UI uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[TravelViewModel::class.java]

    // The DataStore outlives each test in this JVM: every test starts, and leaves, without a profile.
    @Before @After fun clear() = runBlocking<Unit> { app.preferences.edit { it.clear() } }

    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode expects exactly one match, so this relies on a single text field being on screen.
     */
    private fun field() = compose.onNode(hasSetTextAction())
    private fun fieldText() = field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun save() = compose.onNodeWithText("Сохранить")

    /** The colour the theme gave a text, as laid out. */
    private fun color(text: String) = mutableListOf<TextLayoutResult>().also { out ->
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
    }.first().layoutInput.style.color

    private fun createProfile() {
        waitText("Познакомимся?")
        field().performTextInput("Аня")
        // Picks the bear avatar before saving.
        compose.onNodeWithText("🐻").performClick()
        save().performClick()
        waitText("Найти друга")
    }

    private fun openSettings() {
        // More than one node carries this text, so the first one is clicked.
        compose.onAllNodesWithText("Настройки")[0].performClick()
        waitText("Изменить")
    }

    @Test fun profileCreationRefusesABlankName() {
        waitText("Познакомимся?")
        // A name of spaces only leaves Save disabled.
        field().performTextInput("   ")
        save().assertIsNotEnabled()
        field().performTextClearance()
        field().performTextInput("  Аня ")
        compose.onNodeWithText("🐻").performClick()
        save().assertIsEnabled().performClick()
        waitText("Найти друга")
        // Home shows the trimmed name and the third avatar, and keeps them after a restart.
        compose.onNodeWithText("Аня").assertExists()
        compose.onNodeWithText("🐻").assertExists()
        compose.activityRule.scenario.recreate()
        waitText("Найти друга")
        compose.onNodeWithText("Аня").assertExists()
        compose.onNodeWithText("🐻").assertExists()
    }

    @Test fun darkThemeIsAppliedAndKeptAfterRecreate() {
        createProfile()
        openSettings()
        // Before any change the label is dark, below half luminance.
        assertTrue(color("Имя и аватар").luminance() < 0.5f)
        compose.onNodeWithText("Тёмная").performClick()
        // Dark text colours turn light once TravelTheme gets the saved DARK.
        compose.waitUntil(5_000) { color("Имя и аватар").luminance() > 0.5f }
        assertEquals(ThemeMode.DARK, model.settings.value?.theme)
        // Recreating the activity checks that the theme choice comes back from storage rather than
        // from memory.
        compose.activityRule.scenario.recreate()
        waitText("Тёмная")
        compose.onNodeWithText("Тёмная").assertIsSelected()
        assertTrue(color("Имя и аватар").luminance() > 0.5f)
    }

    @Test fun nameFieldDropsAnEditPast32Characters() {
        waitText("Познакомимся?")
        val longest = "я".repeat(32)
        field().performTextInput(longest)
        // With 32 characters already entered, an edit that would make 33 is dropped whole and the
        // text stays at 32.
        field().performTextInput("!")
        assertEquals(longest, fieldText())
    }

    @Test fun bottomBarSwitchesPages() {
        createProfile()
        compose.onNodeWithText("Игра").performClick()
        waitText("Подключите собеседника, чтобы начать партию.")
        compose.onNodeWithText("Игра").assertIsSelected()
        compose.onAllNodesWithText("Настройки")[0].performClick()
        waitText("Профиль, оформление и разрешения.")
        compose.onNodeWithText("Главная").performClick()
        waitText("Найти друга")
    }

    @Test fun backFromSearchStopsTheScanAndReturnsHome() {
        createProfile()
        // Nearby permissions are granted and the adapter enabled first, so the search can start
        // discovery.
        shadowOf(app).grantPermissions(*nearbyPermissions)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        compose.onNodeWithText("Найти друга").performClick()
        waitText("Идёт поиск")
        // The header names the page.
        compose.onNodeWithText("Устройства").assertExists()
        // Robolectric's adapter reports discovery started by the search screen.
        assertTrue(adapter.isDiscovering)
        Espresso.pressBack()
        waitText("Найти друга")
        // Back both leaves the page and stops discovery, and the view model's scanning flag drops
        // too.
        assertFalse(adapter.isDiscovering)
        assertFalse(model.bluetooth.value.scanning)
    }

    @Test fun settingsEditorKeepsTheIdAndBackClosesIt() {
        createProfile()
        openSettings()
        // The profile id is read before editing so it can be compared after saving.
        val id = model.settings.value?.profile?.id
        compose.onNodeWithText("Изменить").performClick()
        waitText("Ваш профиль")
        // Back closes the editor without saving and returns to settings.
        Espresso.pressBack()
        waitText("Изменить")
        compose.onNodeWithText("Ваш профиль").assertDoesNotExist()
        compose.onNodeWithText("Изменить").performClick()
        waitText("Ваш профиль")
        field().performTextClearance()
        field().performTextInput("Аня К")
        save().performClick()
        waitText("Изменить")
        compose.onNodeWithText("Аня К").assertExists()
        assertEquals(id, model.settings.value?.profile?.id)
    }

    @Test fun settingsActionsOpenAppDetailsAndAskForNotifications() {
        createProfile()
        openSettings()
        compose.onNodeWithText("Открыть разрешения приложения").performClick()
        // The intent recorded by Robolectric must open this app's details page in system settings.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), started.data)
        compose.onNodeWithText("Разрешить уведомления").performClick()
        // Lets the click finish so the permission request is recorded before it is read.
        compose.waitForIdle()
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
        // Exactly one permission, POST_NOTIFICATIONS, is requested.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
    }
}
