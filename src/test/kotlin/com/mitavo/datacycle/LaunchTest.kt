/*
 * Checks that launching MainActivity loads the bundled index.html into its WebView, exposes the
 * bridge as AndroidBridge and asks for POST_NOTIFICATIONS. Destroying the activity removes the
 * interface again.
 */
package com.mitavo.datacycle

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsThePageWithTheBridgeAndDestroyUndoesIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.webView
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertNotNull(activity.bridge)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val page = activity.assets.open("index.html").bufferedReader().readText()
        // The page must define this function, because the activity evaluates permission results
        // into it, as ShizukuTest checks.
        assertTrue(page.contains("window.onNativePermissionResult = function"))

        controller.destroy()
        // After destroy, the page can no longer reach the bridge.
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
    }
}
