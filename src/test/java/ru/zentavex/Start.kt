package ru.zentavex

import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric plays Android, the manifest's ZentaVexApplication builds its
 * Hilt component and MainActivity shows its first screen, which is written to target/start.png.
 * Run with `mvn -B test -Dtest=Start`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The first screen is drawn once the stored settings have been read.
        app.waitUntil(10_000) { app.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        val png = File("target/start.png").absoluteFile
        val screen = app.activity.window.decorView.drawToBitmap()
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Первый экран: $png")
    }
}
