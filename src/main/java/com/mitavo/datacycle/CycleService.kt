package com.mitavo.datacycle

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import rikka.shizuku.Shizuku

/**
 * Foreground service that turns mobile data off and on through Shizuku every interval_seconds
 * until STOP, a failed command, or a SmartDetectionManager that finds cellular Internet stable.
 * Its state lives in the companion, so MainActivity reads it through stateJson.
 */
class CycleService : Service() {
    companion object {
        private const val CHANNEL_ID = "datacycle_cycle"
        private const val NOTIFICATION_ID = 7303

        @Volatile private var running = false
        @Volatile private var intervalSeconds = 0
        @Volatile private var cycles = 0
        @Volatile private var dataEnabled = true
        @Volatile private var smartStatus = ""
        @Volatile private var smartMessage = ""
        @Volatile private var latencyMs = -1L
        @Volatile private var successes = 0
        @Volatile private var error = ""

        fun stateJson(context: Context): String = JSONObject()
            .put("running", running)
            .put("intervalSeconds", intervalSeconds)
            .put("cycles", cycles)
            .put("dataEnabled", dataEnabled)
            .put("smartEnabled", context.getSharedPreferences("datacycle_state", Context.MODE_PRIVATE).getBoolean("smart_enabled", false))
            .put("smartStatus", smartStatus)
            .put("smartMessage", smartMessage)
            .put("latencyMs", latencyMs)
            .put("successes", successes)
            .put("error", error)
            .toString()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loop: Job? = null
    @Volatile private var smart: SmartDetectionManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.mitavo.datacycle.START" -> start(intent.getIntExtra("interval_seconds", 3))
            "com.mitavo.datacycle.SMART_ENABLE" -> if (running) startSmart() else stopSelf()
            "com.mitavo.datacycle.SMART_DISABLE" -> if (running) stopSmart() else stopSelf()
            "com.mitavo.datacycle.STOP" -> finish()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopSmart()
        scope.cancel()
        running = false
        super.onDestroy()
    }

    private fun start(seconds: Int) {
        // A START while running only takes the new interval, which the loop reads on each wait.
        intervalSeconds = seconds
        startForeground(NOTIFICATION_ID, notification())
        if (running) return
        running = true
        cycles = 0
        error = ""
        if (getSharedPreferences("datacycle_state", MODE_PRIVATE).getBoolean("smart_enabled", false)) startSmart()
        loop = scope.launch {
            while (isActive) {
                // While smart detection is confirming, data stays on so its samples can complete.
                if (smart?.isConfirmingStability() == true) {
                    delay(500L)
                    continue
                }
                if (!switchData(false)) break
                delay(intervalSeconds * 1000L)
                if (!switchData(true)) break
                delay(intervalSeconds * 1000L)
                cycles += 1
            }
            // Only a failed command leaves the loop with an error; it ends the cycle with its message.
            if (error.isNotEmpty()) finish()
        }
    }

    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ciclo de dados móveis", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Alpha Cycle")
            .setContentText("Ciclo de dados móveis a cada $intervalSeconds s")
            .setOngoing(true)
            .build()
    }

    private fun startSmart() {
        stopSmart()
        smart = SmartDetectionManager(this, { status, message, latency, count ->
            smartStatus = status
            smartMessage = message
            latencyMs = latency
            successes = count
        }, { finish() }).also { it.start() }
    }

    private fun stopSmart() {
        smart?.stop()
        smart = null
    }

    /**
     * Runs `svc data enable|disable` as the shell user through Shizuku; a non-zero exit or an
     * exception leaves its message in error and returns false.
     */
    private fun switchData(enabled: Boolean): Boolean {
        val command = arrayOf("svc", "data", if (enabled) "enable" else "disable")
        return try {
            val process = Shizuku.newProcess(command, null, null)
            val errorText = process.errorStream.bufferedReader().use { it.readText() }.trim()
            val code = process.waitFor()
            if (code != 0) {
                error = "O comando ${command.joinToString(" ")} falhou (código $code): $errorText"
                return false
            }
            dataEnabled = enabled
            true
        } catch (e: Exception) {
            error = "Não foi possível executar o comando pelo Shizuku: ${e.message}"
            false
        }
    }

    /**
     * Ends the automation: the loop is cancelled and awaited, so no switch runs after this one,
     * then data is turned on and the service leaves the foreground and stops.
     */
    private fun finish() {
        val previous = loop
        stopSmart()
        scope.launch {
            previous?.cancelAndJoin()
            if (!dataEnabled) switchData(true)
            running = false
            mainHandler.post {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }
}
