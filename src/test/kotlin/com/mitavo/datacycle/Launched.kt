package com.mitavo.datacycle

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.AndroidKeyStoreProvider
import stubs.StubServer

/** The WebView that MainActivity shows, and the bridge that it hands the page. */
val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.NativeBridge

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("datacycle_state", Context.MODE_PRIVATE)

/** A fresh device: Shizuku running and not yet allowed, the keystore and the servers up. */
fun freshDevice() {
    System.clearProperty("shizuku.stopped")
    Shizuku::class.java.getDeclaredField("granted").apply { isAccessible = true }.setBoolean(null, false)
    AndroidKeyStoreProvider.install()
    StubServer.start()
}

/** Activation always refuses here, so tests of the cycle begin behind the check with this. */
fun writeLicence() {
    prefs.edit().putBoolean("license_active", true).putString("license_email", "ana@example.com")
        .putString("license_name", "Ana").putString("license_key", "AC-1").putString("license_role", "licensed").commit()
}

/** Runs the main looper in real time until done() holds, for at most seconds. */
fun waitUntil(seconds: Int, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
