/*
 * Tests of the account side of the bridge. Activation against StubServer is refused and nothing is
 * stored; a licence written by hand is shown by licenseJson and cleared by logout; the buy button
 * opens the purchase page in a browser intent.
 */
package com.mitavo.datacycle

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Before fun setUp() = freshDevice()

    @Test
    fun activationSignsTheChallengeAndTheRefusalIsShownNotStored() {
        val bridge = launch().bridge
        // The address has spaces around it and the call still reaches the server's refusal.
        val result = JSONObject(bridge.activateAccount(" ana@example.com ", "segredo"))
        assertFalse(result.getBoolean("authorized"))
        // The server checked the signature of its nonce before refusing.
        assertEquals("Servidor de licenças de substituição: nenhuma licença pode ser ativada aqui.", result.getString("error"))
        // A refused activation leaves the stored licence inactive.
        assertFalse(JSONObject(bridge.licenseJson()).getBoolean("active"))

        StubServer.stop()
        // With the server down, activation still returns a JSON refusal with a message rather than
        // throwing.
        val offline = JSONObject(bridge.activateAccount("ana@example.com", "segredo"))
        assertFalse(offline.getBoolean("authorized"))
        assertTrue(offline.getString("error").isNotEmpty())
    }

    @Test
    fun licenceIsShownAndLogoutClearsItButKeepsShizuku() {
        writeLicence()
        // Set so the test can check that logout leaves the Shizuku grant alone.
        prefs.edit().putBoolean("shizuku_granted", true).commit()
        val bridge = launch().bridge
        val licence = JSONObject(bridge.licenseJson())
        assertTrue(licence.getBoolean("active"))
        assertEquals("ana@example.com Ana AC-1 licensed",
            listOf("email", "name", "licenseKey", "role").joinToString(" ") { licence.getString(it) })

        assertEquals("OK", bridge.logoutAccount())
        // After logout every field is present and empty, not missing.
        assertEquals("""{"active":false,"email":"","name":"","licenseKey":"","role":""}""", bridge.licenseJson())
        assertTrue(prefs.getBoolean("shizuku_granted", false))
    }

    @Test
    fun buyOpensThePurchasePage() {
        val activity = launch()
        assertTrue(activity.bridge.openPurchaseSite())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://licensing.example/#buy", intent.dataString)
    }
}
