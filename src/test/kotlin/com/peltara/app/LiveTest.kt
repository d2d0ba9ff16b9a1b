/*
 * Runs LiveActivity twice in one process, once as the watcher and once as the sender, against a
 * WorkerStub started on port 18787 for each test. Before each test it pairs a couple, sends Sam a
 * "live" request, grants the camera and registers a back camera and a front camera. Every activity
 * opened goes into a list, so After can tear them down and close the stub. The tests then push a
 * camera frame, press Flip, or write a decline straight to the request document, and check what
 * reaches the other side.
 */
package com.peltara.app

import android.Manifest
import android.graphics.Color
import android.hardware.Camera
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peltara.worker.WorkerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test, so every test gets its own stub, which close()
     * shuts.
     */
    private val worker = WorkerStub(File(".")).start(18787)
    private val opened = mutableListOf<ActivityController<LiveActivity>>()
    private lateinit var couple: Couple
    private lateinit var id: String

    @Before
    fun asked() {
        couple = pairedCouple()
        // Both activities open with this request id.
        id = runBlocking { sendRequest(couple.code, couple.a.uid, couple.b.uid, "live") }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The back camera becomes id 0 and the front camera id 1; flipReachesTheSender relies on
        // id 1.
        for ((n, facing) in listOf(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT).withIndex()) {
            ShadowCamera.addCameraInfo(n, Camera.CameraInfo().also { it.facing = facing })
        }
    }

    @After
    fun close() {
        // Steps each activity through pause, stop and destroy, in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
        worker.close()
    }

    /** Opens the live view as its callers do: the asker watches Sam, Sam's Allow sends to Alex. */
    private fun open(sender: Boolean) =
        Robolectric.buildActivity(LiveActivity::class.java, liveIntent(app, couple.code, id, if (sender) "Alex" else "Sam", sender))
            .setup().also { opened += it }.get()

    /**
     * Opens the watcher first, then the sender, and waits until the sender has a camera and shows
     * that Alex is watching; it returns the sender first.
     */
    private fun both(): Pair<LiveActivity, LiveActivity> {
        val watcher = open(false)
        val sender = open(true)
        rule.waitFor { sender.camera != null }
        rule.waitFor("Alex is watching")
        return sender to watcher
    }

    @Test
    fun cameraFrameArrivesOnTheWatchersScreen() {
        val (sender, watcher) = both()
        // A red 640×480 NV21 frame: Y 81, V 240, U 90.
        val nv21 = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 81 else if (it % 2 == 0) 240.toByte() else 90 }
        // Delivers the frame through the preview callback, as the camera would.
        shadowOf(sender.camera).invokePreviewCallback(nv21)
        rule.waitFor { watcher.picture != null }
        // Samples the centre pixel of the picture the watcher decoded.
        val px = watcher.picture!!.let { it.getPixel(it.width / 2, it.height / 2) }
        // Wide bounds, because the colour passes through YUV conversion and compression before it
        // is drawn.
        assertTrue("not red: ${Integer.toHexString(px)}", Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60)
    }

    @Test
    fun flipReachesTheSender() {
        val (sender, _) = both()
        rule.onNodeWithText("Flip").performClick()
        // The sender's back flag turns false once Flip reaches it.
        rule.waitFor { !sender.back }
        // Id 1 is the front camera added in asked().
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun declineEndsTheWatcher() {
        // Only the watcher opens, so it stays in its waiting state.
        open(false)
        rule.onNodeWithText("Waiting for Sam…").assertExists()
        // Writes the state Sam's decline would write, straight to the request document.
        requestRef(couple.code, id).update("state", "declined")
        rule.onNodeWithText("Sam said not now").assertExists()
    }
}
