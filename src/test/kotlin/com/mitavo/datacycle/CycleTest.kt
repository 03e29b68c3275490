/*
 * Robolectric tests that drive the data cycle from MainActivity's bridge down to CycleService and
 * SmartDetectionManager. Each test starts from freshDevice(). The intents the activity sends are
 * handed to one ServiceController, so onStartCommand runs on the same instance as on a device.
 * waitUntil idles the main looper in real time while the service's IO coroutine switches data.
 * tearDown destroys every controller it kept; onDestroy stops smart detection and cancels the
 * scope, so no loop keeps running into the next test.
 */
package com.mitavo.datacycle

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CycleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use reads the current ConnectivityManager shadow. Its
     * networkCallbacks list shows whether SmartDetectionManager has a callback registered.
     */
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * Only controllers created by deliver() are kept here and destroyed after the test. The idle
     * service built in the toggle test is not among them.
     */
    private val services = mutableListOf<ServiceController<CycleService>>()
    private lateinit var activity: MainActivity

    @Before fun setUp() = freshDevice()
    @After fun tearDown() = services.forEach { it.destroy() }

    /**
     * Parses what the page would read, with the keys that CycleService.stateJson writes.
     */
    private fun state() = JSONObject(activity.bridge.stateJson())
    /**
     * Pops the oldest intent that the activity started, so each call takes the next one. It gives
     * null when none is left, which the interval check relies on.
     */
    private fun sentIntent(): Intent = shadowOf(activity).nextStartedService

    /** Delivers the intent that the app sent, as Android does: one service, onStartCommand each. */
    private fun deliver(intent: Intent = sentIntent()): Service {
        // Reuses the last controller when there is one, so a second START or a toggle reaches the
        // running instance and sees its running flag.
        val controller = services.lastOrNull() ?: Robolectric.buildService(CycleService::class.java).create().also { services += it }
        return controller.withIntent(intent).startCommand(0, services.size).get()
    }

    /** Licensed and allowed, the page starts a cycle and the service takes its intent. */
    private fun startCycle(beforeDelivery: () -> Unit = {}): Service {
        writeLicence()
        activity = launch()
        activity.bridge.requestShizukuPermission()
        // This only passes after writeLicence and the permission request, because startCycle
        // checks the licence, the Shizuku server and the permission before the interval.
        assertEquals("STARTING", activity.bridge.startCycle(3))
        // Runs after the page's checks have passed but before the service sees the intent, so a
        // test can break the device in between.
        beforeDelivery()
        return deliver()
    }

    @Test
    fun startCycleChecksLicenceShizukuPermissionAndIntervalInOrder() {
        activity = launch()
        val bridge = activity.bridge
        assertEquals("LICENSE_REQUIRED", bridge.startCycle(3))
        writeLicence()
        System.setProperty("shizuku.stopped", "true")
        assertEquals("SHIZUKU_NOT_RUNNING", bridge.startCycle(3))
        System.clearProperty("shizuku.stopped")
        assertEquals("PERMISSION_REQUIRED", bridge.startCycle(3))
        bridge.requestShizukuPermission()
        // An interval of 5 is refused while 4 is accepted, and a refused call sends no intent.
        assertEquals("INVALID_INTERVAL", bridge.startCycle(5))
        assertNull(shadowOf(activity).nextStartedService)
        assertEquals("STARTING", bridge.startCycle(4))
        val intent = sentIntent()
        assertEquals(ComponentName(activity, CycleService::class.java), intent.component)
        assertEquals("com.mitavo.datacycle.START", intent.action)
        assertEquals(4, intent.getIntExtra("interval_seconds", 0))
    }

    @Test
    fun cycleSwitchesDataUntilStopThenLeavesItOn() {
        val service = startCycle()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // With an interval of 3, the loop disables data at once, enables it about 3 s later and
        // counts cycle 1 near 6 s. The waits of 2, 5 and 5 s leave room for each step.
        assertTrue(waitUntil(2) { !state().getBoolean("dataEnabled") })
        assertTrue(waitUntil(5) { state().getBoolean("dataEnabled") })
        assertTrue(waitUntil(5) { state().getInt("cycles") == 1 })
        assertTrue(state().getBoolean("running"))
        // A second START while running only replaces intervalSeconds, because start() returns once
        // running is set. So cycles stays 1 rather than being reset.
        assertEquals("STARTING", activity.bridge.startCycle(4))
        deliver()
        assertEquals(4, state().getInt("intervalSeconds"))
        assertEquals(1, state().getInt("cycles"))

        assertEquals("STOPPING", activity.bridge.stopCycle())
        deliver()
        // finish() posts stopSelf to the main handler, and waitUntil idles the main looper, so
        // that post can run.
        assertTrue(waitUntil(5) { shadowOf(service).isStoppedBySelf })
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(state().getBoolean("running"))
        // finish() turns data back on whenever the cancelled loop left it off.
        assertTrue(state().getBoolean("dataEnabled"))
    }

    @Test
    fun failingCommandEndsTheCycleWithItsMessage() {
        // Shizuku is stopped after the page's checks, so the first switchData(false) throws in
        // newProcess. The loop breaks with the error set, and finish() ends the service.
        val service = startCycle { System.setProperty("shizuku.stopped", "true") }
        assertTrue(waitUntil(5) { shadowOf(service).isStoppedBySelf })
        assertFalse(state().getBoolean("running"))
        assertEquals("Não foi possível executar o comando pelo Shizuku: binder haven't been received", state().getString("error"))
    }

    @Test
    fun smartDetectionToggleRunsOnlyWithTheCycle() {
        // Toggling with no cycle stores the preference and sends SMART_ENABLE. A service that is
        // not running just stops itself and registers no network callback.
        activity = launch()
        assertEquals("OK", activity.bridge.setSmartDetectionEnabled(true))
        assertTrue(state().getBoolean("smartEnabled"))
        val enable = sentIntent()
        assertEquals("com.mitavo.datacycle.SMART_ENABLE", enable.action)
        val idle = Robolectric.buildService(CycleService::class.java).create().withIntent(enable).startCommand(0, 1).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // smart_enabled is still true from above, so start() launches detection with the cycle:
        // one callback.
        startCycle()
        assertEquals(1, connectivity.networkCallbacks.size)
        assertEquals("OK", activity.bridge.setSmartDetectionEnabled(false))
        // SMART_DISABLE on the running instance unregisters the callback but leaves the cycle
        // running.
        deliver()
        assertFalse(state().getBoolean("smartEnabled"))
        assertTrue(connectivity.networkCallbacks.isEmpty())
        activity.bridge.setSmartDetectionEnabled(true)
        deliver()
        assertEquals(1, connectivity.networkCallbacks.size)
    }

    /**
     * Marks network 100 as cellular with Internet and reports it to the registered callback.
     * single() throws unless exactly one callback is registered, so smart detection must already
     * be started.
     */
    private fun cellularAvailable() {
        val network = ShadowNetwork.newInstance(100)
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        connectivity.networkCallbacks.single().onAvailable(network)
    }

    @Test
    fun stableCellularInternetEndsTheCycleWithDataOn() {
        // Set before the START, so start() launches detection itself.
        prefs.edit().putBoolean("smart_enabled", true).commit()
        // With the stub server down every probe fails, which leaves the status unstable with no
        // successes.
        StubServer.stop()
        val service = startCycle()
        cellularAvailable()
        assertTrue(waitUntil(5) { state().getString("smartStatus") == "Internet instável" })
        assertEquals(0, state().getInt("successes"))

        StubServer.start()
        // Once the server answers, detection reaches six successes and calls finish(). The 20 s
        // limit covers those probes and the loop waits while stability is being confirmed.
        assertTrue(waitUntil(20) { shadowOf(service).isStoppedBySelf })
        assertEquals("Internet estável", state().getString("smartStatus"))
        assertEquals(6, state().getInt("successes"))
        assertFalse(state().getBoolean("running"))
        assertTrue(state().getBoolean("dataEnabled"))
    }

    @Test
    fun smartDetectionProbesAgainWhenStartedAfterStop() {
        // AtomicInteger, because the status callback may run off the test thread while waitUntil
        // reads the count.
        val successes = AtomicInteger()
        val smart = SmartDetectionManager(app, { _, _, _, count -> successes.set(count) }, {})
        smart.start()
        smart.stop()
        // A manager that was stopped must register and probe again when it is started a second
        // time.
        smart.start()
        cellularAvailable()
        assertTrue(waitUntil(5) { successes.get() > 0 })
        smart.stop()
    }
}
