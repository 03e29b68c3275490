/*
 * Tests of the bridge's device readouts, each fed from a Robolectric shadow: a sticky battery
 * broadcast, ActivityManager memory, StatFs for the data directory and TrafficStats counters. The
 * last test checks which activity intents openShizuku and openWirelessDebugging start.
 */
package com.mitavo.datacycle

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * Sticky, so a later read of ACTION_BATTERY_CHANGED finds these extras without a receiver
     * registered first.
     */
    private fun battery(activity: MainActivity, level: Int, scale: Int) = activity.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))

    @Test
    fun deviceStatsReadBatteryMemoryAndStorage() {
        val activity = launch()
        battery(activity, 45, 50)
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A free figure above the total must not give a negative used figure.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1000; availMem = 1500 })
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 25)

        val stats = JSONObject(activity.bridge.deviceStatsJson())
        // Level 45 on scale 50 reports 45 * 100 / 50 = 90 percent.
        assertEquals(90, stats.getInt("batteryLevel"))
        assertEquals("A carregar", stats.getString("batteryStatus"))
        assertEquals("Sobreaquecida", stats.getString("batteryHealth"))
        assertEquals(312, stats.getInt("batteryTemp"))
        // Total 1000 less free 1500 would be -500, so 0 is reported while free keeps its own 1500.
        assertEquals(0L, stats.getLong("ramUsed"))
        assertEquals(1500L, stats.getLong("ramFree"))
        // registerStats takes 100 blocks, 40 free and 25 available, each 4096 bytes in the shadow.
        // Used is 100 - 25 = 75 blocks, so it counts the available blocks, not the free ones.
        assertEquals(100L * 4096, stats.getLong("storageTotal"))
        assertEquals(75L * 4096, stats.getLong("storageUsed"))

        battery(activity, 45, 0)
        // A scale of 0 gives -1 rather than a division by zero.
        assertEquals(-1, JSONObject(activity.bridge.deviceStatsJson()).getInt("batteryLevel"))
    }

    @Test
    fun mobileStatsAreUnavailableUntilTheCountersAreSet() {
        val bridge = launch().bridge
        // While the shadow counters keep their defaults, the bridge reports the stats as
        // unavailable.
        assertFalse(JSONObject(bridge.mobileStatsJson()).getBoolean("available"))
        ShadowTrafficStats.setMobileRxBytes(5000)
        ShadowTrafficStats.setMobileTxBytes(700)
        assertEquals("""{"available":true,"rx":5000,"tx":700}""", bridge.mobileStatsJson())
    }

    @Test
    fun shizukuAndDeveloperSettingsOpen() {
        val activity = launch()
        // With no Shizuku launcher activity present, openShizuku opens the store listing. Once one
        // is registered, it starts that component.
        assertTrue(activity.bridge.openShizuku())
        assertEquals("market://details?id=moe.shizuku.privileged.api", shadowOf(activity).nextStartedActivity.dataString)

        val shizuku = ComponentName("moe.shizuku.privileged.api", "moe.shizuku.manager.MainActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(shizuku)
        shadowOf(activity.packageManager).addIntentFilterForActivity(shizuku,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(activity.bridge.openShizuku())
        assertEquals(shizuku, shadowOf(activity).nextStartedActivity.component)

        assertTrue(activity.bridge.openWirelessDebugging())
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
