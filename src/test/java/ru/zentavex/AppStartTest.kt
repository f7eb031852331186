package ru.zentavex

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstRunShowsTheProfileForm() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Познакомимся?").fetchSemanticsNodes().isNotEmpty() }
    }
}
