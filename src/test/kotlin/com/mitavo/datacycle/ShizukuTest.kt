/*
 * Tests that the bridge's Shizuku status follows the stub, which runs unless shizuku.stopped is
 * true and grants each request. They also check that a grant is stored in prefs and evaluated into
 * the page.
 */
package com.mitavo.datacycle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShizukuTest {
    @Before fun setUp() = freshDevice()

    @Test
    fun statusFollowsTheServerAndThePermission() {
        val bridge = launch().bridge
        assertTrue(bridge.shizukuServerRunning())
        assertFalse(bridge.shizukuReady())
        System.setProperty("shizuku.stopped", "true")
        assertFalse(bridge.shizukuServerRunning())
        // With the server down, a permission request is refused before it is made.
        assertEquals("SHIZUKU_NOT_RUNNING", bridge.requestShizukuPermission())
    }

    @Test
    fun permissionAnswerIsStoredAndReachesThePage() {
        val activity = launch()
        assertEquals("REQUESTED", activity.bridge.requestShizukuPermission())
        // The stub posts its answer to the main looper, so waitUntil must idle the looper before
        // the grant is stored.
        assertTrue(waitUntil(2) { prefs.getBoolean("shizuku_granted", false) })
        assertEquals("window.onNativePermissionResult(true)", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertTrue(activity.bridge.shizukuReady())
        // Once granted, a new request answers GRANTED without asking again.
        assertEquals("GRANTED", activity.bridge.requestShizukuPermission())
    }
}
