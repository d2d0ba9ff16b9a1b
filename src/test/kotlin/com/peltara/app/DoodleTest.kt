/*
 * One partner draws a stroke on the Doodle tab and sends it. Then the other partner opens the app,
 * and their feed must show the doodle. The synced moment is finally drawn to a bitmap, and a few
 * pixels are checked against the ink and the white background.
 */
package com.peltara.app

import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Robolectric really draw, so the bitmap's pixels can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DoodleTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun doodleDrawnOnOnePhoneShowsInThePartnersFeed() {
        val c = pairedCouple()
        launchApp().use {
            // Home shows once the documents it reads arrive.
            rule.waitFor("Doodle")
            rule.onNodeWithText("Doodle").performClick()
            rule.onNodeWithContentDescription("Doodle canvas")
                .performTouchInput { swipe(Offset(width * 0.1f, centerY), Offset(width * 0.9f, centerY)) }
            rule.onNodeWithText("Send").performClick()
            // Waits until the sender's vault holds the sent moment before switching users.
            rule.waitFor { Vault.flow(app).value.orEmpty().isNotEmpty() }
        }
        switchTo(c.b)
        launchApp().use {
            // Home's refresh syncs the doodle into Sam's feed.
            rule.waitFor { rule.onAllNodesWithContentDescription("Doodle").fetchSemanticsNodes().isNotEmpty() }
        }
        // single() also checks that exactly one moment reached the partner's vault.
        val bmp = momentBitmap(app, Vault.flow(app).value!!.single(), 400)!!
        // This point is expected to lie on the stroke, in the first ink. The next two points lie
        // off it and stay white.
        assertEquals(Inks[0], bmp.getPixel(150, 200))
        assertEquals(Color.WHITE, bmp.getPixel(150, 60))
        assertEquals(Color.WHITE, bmp.getPixel(10, 10))
    }
}
