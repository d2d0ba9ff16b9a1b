package com.peltara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric, the app's host here, as a new install
 * opens it; what it shows is saved as target/start.png. Not part of `mvn test` (its name isn't a test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = launchApp()
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
