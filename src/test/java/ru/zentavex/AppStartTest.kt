package ru.zentavex

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zentavex.features.profile.preferences

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The DataStore outlives each test in this JVM: a profile saved by another test is removed.
    @Before fun clear() = runBlocking<Unit> { ApplicationProvider.getApplicationContext<Application>().preferences.edit { it.clear() } }

    @Test fun firstRunShowsTheProfileForm() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Познакомимся?").fetchSemanticsNodes().isNotEmpty() }
    }
}
