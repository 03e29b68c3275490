/*
 * The start, standing in for the Android host and the WebView's JavaScript engine that Robolectric
 * lacks. It launches MainActivity under Robolectric with the other stand-ins up, serves the app's
 * own index.html on http://127.0.0.1:8080/ with a script that relays each window.AndroidBridge call
 * to the real NativeBridge on the main thread, passes on what the app evaluates in its WebView,
 * delivers service intents to CycleService as Android does, plays the device from this machine's
 * figures and prints each activity intent. Run it with: mvn -q test -Dtest=AppStart
 */
package stubs

import android.app.ActivityManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.webkit.JavascriptInterface
import com.mitavo.datacycle.CycleService
import com.mitavo.datacycle.MainActivity
import com.mitavo.datacycle.launch
import com.mitavo.datacycle.webView
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTrafficStats
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val mainTasks = LinkedBlockingQueue<Runnable>()
    private val evaluated = ConcurrentLinkedQueue<String>()

    private val bridgeScript = """<script>
window.AndroidBridge = new Proxy({}, { get: (_, method) => (...args) => {
  const call = new XMLHttpRequest();
  call.open('POST', '/bridge', false);
  call.send(JSON.stringify({ method, args }));
  return JSON.parse(call.responseText).result;
}});
setInterval(() => fetch('/evaluated').then(r => r.text()).then(s => { if (s) (0, eval)(s); }), 500);
</script>"""

    @Test
    fun serve() {
        AndroidKeyStoreProvider.install()
        StubServer.start()
        val activity = launch()
        val webView = activity.webView
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        val page = activity.assets.open("index.html").bufferedReader().readText().replaceFirst("<head>", "<head>$bridgeScript")
        HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
            createContext("/") { StubServer.reply(it, 200, page, "text/html") }
            createContext("/bridge") {
                val call = JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8))
                // Bridge methods run on Robolectric's main thread here, while Android's WebView
                // calls @JavascriptInterface methods on a background thread of its own.
                val answer = onMain { call(bridge, call.getString("method"), call.getJSONArray("args")) }
                StubServer.reply(it, 200, JSONObject().put("result", answer).toString())
            }
            createContext("/evaluated") { StubServer.reply(it, 200, generateSequence { evaluated.poll() }.joinToString(";\n"), "text/javascript") }
            start()
        }
        println("Alpha Cycle: http://127.0.0.1:8080/")

        playBattery(activity)
        val main = shadowOf(Looper.getMainLooper())
        var service: ServiceController<CycleService>? = null
        var startId = 0
        var lastEvaluated: String? = null
        var clock = System.currentTimeMillis()
        var nextReading = 0L
        while (true) {
            mainTasks.poll(20, TimeUnit.MILLISECONDS)?.run()
            val now = System.currentTimeMillis()
            main.idleFor(Duration.ofMillis(now - clock))
            clock = now
            if (now >= nextReading) {
                playReadings(activity)
                nextReading = now + 1000
            }
            // Evaluated scripts reach the page through a poll every 500 ms, so they run up to half
            // a second later than evaluateJavascript would run them.
            shadowOf(webView).lastEvaluatedJavascript?.let { if (it !== lastEvaluated) evaluated.add(it) }
            lastEvaluated = shadowOf(webView).lastEvaluatedJavascript
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) service = it.destroy().let { null } }
            shadowOf(activity).nextStartedService?.let { intent ->
                val controller = service ?: Robolectric.buildService(CycleService::class.java).create()
                service = controller.withIntent(intent).startCommand(0, ++startId)
            }
            shadowOf(activity).nextStartedActivity?.let { println("Activity started: ${it.action} ${it.dataString ?: ""}") }
        }
    }

    /** Runs work on Robolectric's main thread, where the start's loop runs, and waits for it. */
    private fun <T> onMain(work: () -> T): T = FutureTask(work).also { mainTasks.add(it) }.get()

    /** Calls a @JavascriptInterface method as the WebView does, converting the page's arguments. */
    private fun call(bridge: Any, name: String, args: JSONArray): Any? {
        // Only the name, the argument count and the annotation pick the method. Only int and
        // boolean parameters are converted; any other type is handed the argument as a string.
        val method = bridge.javaClass.methods.first {
            it.name == name && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Int::class.javaPrimitiveType -> args.getInt(i)
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                else -> args.getString(i)
            }
        }
        return method.invoke(bridge, *values.toTypedArray())
    }

    private fun playBattery(activity: MainActivity) = activity.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 298))

    /** Memory from /proc/meminfo, storage from this disk, mobile bytes from /proc/net/dev. */
    private fun playReadings(activity: MainActivity) {
        val meminfo = File("/proc/meminfo").readLines().associate {
            it.substringBefore(':') to it.substringAfter(':').trim().substringBefore(' ').toLong() * 1024
        }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = meminfo.getValue("MemTotal"); availMem = meminfo.getValue("MemAvailable") })
        val disk = File("/")
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
            (disk.totalSpace / 4096).toInt(), (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
        // These counters sum every non-loopback interface of this machine, not only cellular ones
        // as TrafficStats does on a device.
        val counters = File("/proc/net/dev").readLines().drop(2).filterNot { it.trim().startsWith("lo:") }
            .map { it.substringAfter(':').trim().split(Regex("\\s+")) }
        ShadowTrafficStats.setMobileRxBytes((counters.sumOf { it[0].toLong() } % Int.MAX_VALUE).toInt())
        ShadowTrafficStats.setMobileTxBytes((counters.sumOf { it[8].toLong() } % Int.MAX_VALUE).toInt())
    }
}
