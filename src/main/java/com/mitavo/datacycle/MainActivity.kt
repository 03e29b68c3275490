/*
 * Hosts a bundled HTML page in a WebView and gives it a JavaScript bridge that controls Shizuku
 * permission, account activation, the stored license and a CycleService. The bridge methods read
 * and write one SharedPreferences file, datacycle_state, which holds the license fields and the
 * Shizuku and smart-detection flags. Activation stores the license there, and startCycle refuses
 * to run until it is set. Activation is a two-step exchange: postApi fetches a nonce, the nonce is
 * signed with an Android keystore RSA key, and the signed payload is posted back. Shizuku
 * permission results arrive asynchronously through a listener that records them and calls back
 * into the page.
 */
package com.mitavo.datacycle

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import rikka.shizuku.Shizuku
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Request code passed to Shizuku.requestPermission; the listener ignores results that carry
     * any other code.
     */
    private val permissionRequestCode = 7301
    /**
     * Base URL for both licensing endpoints called through postApi and for the purchase page
     * opened by openPurchaseSite.
     */
    private val siteApi = "https://licensing.example"
    /**
     * Keystore alias of the device key; because the alias is fixed, every activation on this
     * install signs with the same key pair.
     */
    private val keyAlias = "alpha_cycle_device_identity"

    /**
     * Shizuku calls this after a permission request; it is added in onCreate and removed in
     * onDestroy, so it lives exactly as long as the WebView it writes to.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == permissionRequestCode) {
            val granted = grantResult == PackageManager.PERMISSION_GRANTED
            // Persists the outcome under shizuku_granted in the same preferences file as the
            // license.
            getSharedPreferences("datacycle_state", MODE_PRIVATE)
                .edit()
                .putBoolean("shizuku_granted", granted)
                .apply()
            // The Boolean interpolates as the literal true or false, so the page must define
            // window.onNativePermissionResult before it asks for permission.
            webView.evaluateJavascript("window.onNativePermissionResult($granted)", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Shizuku.addRequestPermissionResultListener(permissionListener)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so the check
        // is skipped on older versions; while it stays denied it is asked again on every launch,
        // and the result is not handled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7302)
        }
        webView = WebView(this)
        // JavaScript must be enabled for the page to reach the bridge; the plain WebViewClient
        // keeps navigation inside this WebView rather than handing links to a browser.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = false
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = false
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()
        // Every @JavascriptInterface method of NativeBridge becomes callable from page script as
        // window.AndroidBridge; these calls run on the WebView's bridge thread, not the main
        // thread, which is why the blocking network calls in postApi can run inside them.
        webView.addJavascriptInterface(NativeBridge(), "AndroidBridge")
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        // Teardown reverses setup: the listener goes first so no permission callback can reach the
        // WebView after it is destroyed.
        Shizuku.removeRequestPermissionResultListener(permissionListener)
        webView.removeJavascriptInterface("AndroidBridge")
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Sends body as a UTF-8 JSON POST to siteApi plus path and returns the parsed reply. A 2xx
     * reply with an empty body yields an empty JSONObject. Any other status throws
     * IllegalStateException with the server's error field or a message containing the code, e.g. a
     * 403 with body {"error":"x"} throws with message x. A non-JSON body throws JSONException, and
     * network failures propagate as IOException; the callers catch both.
     */
    private fun postApi(path: String, body: JSONObject): JSONObject {
        val connection = URL(siteApi + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null when the server sends no body, hence the null-aware calls
            // and orEmpty below.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) throw IllegalStateException(json.optString("error", "Servidor respondeu HTTP $code"))
            json
        } finally {
            // Runs on success and on every throw, releasing the connection either way.
            connection.disconnect()
        }
    }

    // Loads the RSA signing key from the Android keystore, creating it on first use.
    private fun getOrCreateDeviceKey(): java.security.KeyPair {
        val store = KeyStore.getInstance("AndroidKeyStore")
        // AndroidKeyStore must be loaded with null before any lookup; it takes no file or
        // password.
        store.load(null)
        if (store.containsAlias(keyAlias)) {
            // The private key is a keystore handle; its material stays in the keystore and is used
            // only through Signature.
            val privateKey = store.getKey(keyAlias, null) as PrivateKey
            // The public key comes from the self-signed certificate that the keystore created
            // together with the pair.
            val publicKey = store.getCertificate(keyAlias).publicKey
            return java.security.KeyPair(publicKey, privateKey)
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        // The key may only sign with SHA-256 and PKCS#1 v1.5 padding, which matches the
        // SHA256withRSA signature in activateAccount; another digest or padding there would fail
        // at initSign or sign.
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build()
        generator.initialize(spec)
        // generateKeyPair also stores the pair under keyAlias, so the next call takes the
        // containsAlias branch.
        return generator.generateKeyPair()
    }

    /**
     * An inner class, so its methods can use the activity's context, preferences and postApi
     * directly.
     */
    inner class NativeBridge {
        /**
         * True only when the Shizuku service answers and this app already holds its permission;
         * startCycle checks the same two conditions.
         */
        @JavascriptInterface
        fun shizukuReady(): Boolean = Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

        @JavascriptInterface
        fun shizukuServerRunning(): Boolean = Shizuku.pingBinder()

        /**
         * Returns a status token to the page: SHIZUKU_NOT_RUNNING, GRANTED, REQUESTED, or ERROR:
         * plus a message. REQUESTED means the final answer arrives later through
         * permissionListener.
         */
        @JavascriptInterface
        fun requestShizukuPermission(): String {
            if (!Shizuku.pingBinder()) return "SHIZUKU_NOT_RUNNING"
            return try {
                if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                    "GRANTED"
                } else {
                    Shizuku.requestPermission(permissionRequestCode)
                    "REQUESTED"
                }
            } catch (e: Exception) {
                "ERROR:${e.message ?: "falha ao pedir permissão"}"
            }
        }

        /**
         * Returns the server's reply as a JSON string, or an object with authorized false and an
         * error message; it never throws to the page.
         */
        @JavascriptInterface
        fun activateAccount(email: String, password: String): String {
            return try {
                val challenge = postApi("/api/app/challenge", JSONObject())
                val nonce = challenge.optString("nonce")
                // Without a nonce there is nothing for the server to verify, so activation stops
                // before any key is created.
                if (nonce.isBlank()) {
                    return JSONObject().put("authorized", false).put("error", "O servidor não enviou o desafio de segurança.").toString()
                }
                // Sign the server nonce with the device key to prove possession of it
                val keyPair = getOrCreateDeviceKey()
                val signature = Signature.getInstance("SHA256withRSA")
                signature.initSign(keyPair.private)
                // The signed bytes must be exactly the nonce string sent back in the payload; both
                // read the same field, so the server can check the signature against the publicKey
                // it receives.
                signature.update(challenge.getString("nonce").toByteArray(Charsets.UTF_8))
                val payload = JSONObject()
                    .put("email", email.trim())
                    .put("password", password)
                    .put("nonce", challenge.getString("nonce"))
                    .put("publicKey", Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
                    .put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
                val result = postApi("/api/app/activate", payload)
                // Only an explicit authorized true stores the license; any other reply is passed
                // to the page unchanged and leaves the stored state alone.
                if (result.optBoolean("authorized")) {
                    // Values from the server take precedence; if the user object is absent, the
                    // entered email is kept and the name is stored blank. If licenseKey or role is
                    // missing, the stored defaults are ADMIN and licensed.
                    getSharedPreferences("datacycle_state", MODE_PRIVATE).edit()
                        .putBoolean("license_active", true)
                        .putString("license_email", result.optJSONObject("user")?.optString("email", email) ?: email)
                        .putString("license_name", result.optJSONObject("user")?.optString("name", "") ?: "")
                        .putString("license_key", result.optString("licenseKey", "ADMIN"))
                        .putString("license_role", result.optString("role", "licensed"))
                        .putLong("license_activated_at", System.currentTimeMillis())
                        .apply()
                }
                result.toString()
            } catch (e: Exception) {
                JSONObject().put("authorized", false).put("error", e.message ?: "Falha de ligação ao servidor Alpha Cycle.").toString()
            }
        }

        /**
         * Reports the stored license to the page; before any activation, active is false and every
         * other field is empty.
         */
        @JavascriptInterface
        fun licenseJson(): String {
            val p = getSharedPreferences("datacycle_state", MODE_PRIVATE)
            return JSONObject()
                .put("active", p.getBoolean("license_active", false))
                .put("email", p.getString("license_email", ""))
                .put("name", p.getString("license_name", ""))
                .put("licenseKey", p.getString("license_key", ""))
                .put("role", p.getString("license_role", ""))
                .toString()
        }

        /**
         * Clears the active flag and removes the license fields, but keeps the device key and
         * shizuku_granted, so a later activation reuses the same key.
         */
        @JavascriptInterface
        fun logoutAccount(): String {
            getSharedPreferences("datacycle_state", MODE_PRIVATE).edit()
                .putBoolean("license_active", false)
                .remove("license_email")
                .remove("license_name")
                .remove("license_key")
                .remove("license_role")
                .apply()
            return "OK"
        }

        /**
         * Opens the #buy fragment of siteApi in whatever app handles the URL; returns false if no
         * activity can take the intent.
         */
        @JavascriptInterface
        fun openPurchaseSite(): Boolean {
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$siteApi/#buy")))
                true
            } catch (_: Exception) { false }
        }

        /**
         * Each prerequisite returns its own token, so the page can tell which one is missing. The
         * checks run in order: license, then Shizuku service, then permission, then interval. Only
         * 3 or 4 seconds pass, e.g. 5 returns INVALID_INTERVAL.
         */
        @JavascriptInterface
        fun startCycle(intervalSeconds: Int): String {
            val activePrefs = getSharedPreferences("datacycle_state", MODE_PRIVATE)
            if (!activePrefs.getBoolean("license_active", false)) return "LICENSE_REQUIRED"
            if (!Shizuku.pingBinder()) return "SHIZUKU_NOT_RUNNING"
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) return "PERMISSION_REQUIRED"
            if (intervalSeconds !in 3..4) return "INVALID_INTERVAL"

            return try {
                val intent = Intent(this@MainActivity, CycleService::class.java)
                    .setAction("com.mitavo.datacycle.START")
                    .putExtra("interval_seconds", intervalSeconds)
                // A foreground start obliges CycleService to call startForeground soon afterwards;
                // STARTING only means the intent was sent.
                startForegroundService(intent)
                "STARTING"
            } catch (e: Exception) {
                "ERROR:${e.message ?: "não foi possível iniciar"}"
            }
        }

        @JavascriptInterface
        fun setSmartDetectionEnabled(enabled: Boolean): String {
            return try {
                // The preference is written before the service is told, so the flag stays stored
                // even if startService then throws.
                getSharedPreferences("datacycle_state", MODE_PRIVATE)
                    .edit()
                    .putBoolean("smart_enabled", enabled)
                    .apply()
                val intent = Intent(this@MainActivity, CycleService::class.java)
                    .setAction(if (enabled) "com.mitavo.datacycle.SMART_ENABLE" else "com.mitavo.datacycle.SMART_DISABLE")
                // This is a plain startService; unlike startCycle it makes no foreground start and
                // applies no license or Shizuku check.
                startService(intent)
                "OK"
            } catch (e: Exception) {
                "ERROR:${e.message ?: "não foi possível alterar deteção"}"
            }
        }

        @JavascriptInterface
        fun stopCycle(): String {
            // STOPPING only reports that the intent was sent; the page learns the outcome through
            // stateJson.
            startService(Intent(this@MainActivity, CycleService::class.java).setAction("com.mitavo.datacycle.STOP"))
            return "STOPPING"
        }

        /**
         * The state is built by CycleService itself, so the page sees the service's view rather
         * than anything held in this activity.
         */
        @JavascriptInterface
        fun stateJson(): String = CycleService.stateJson(this@MainActivity)

        /**
         * Builds a display snapshot of battery, memory, storage and device details; none of these
         * readings needs a runtime permission.
         */
        @JavascriptInterface
        fun deviceStatsJson(): String {
            val memoryInfo = android.app.ActivityManager.MemoryInfo()
            val am = getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            am.getMemoryInfo(memoryInfo)

            // Measures the data partition; availableBytes is the space this app can use, which can
            // be less than the raw free space.
            val stat = android.os.StatFs(android.os.Environment.getDataDirectory().absolutePath)
            val storageTotal = stat.totalBytes
            val storageFree = stat.availableBytes

            // A null receiver returns the sticky ACTION_BATTERY_CHANGED broadcast without
            // registering anything, so nothing needs unregistering; the result may still be null.
            val batteryStatus: Intent? = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Percentage from level and scale, e.g. level 45 of scale 50 gives 45*100/50 = 90;
            // integer division truncates, and the scale > 0 test stops a division by zero and
            // yields -1 instead.
            val batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else -1
            val status = when (batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "A carregar"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "A descarregar"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Não está a carregar"
                BatteryManager.BATTERY_STATUS_FULL -> "Carregada"
                else -> "Não disponível"
            }

            val health = when (batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Boa"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Sobreaquecida"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Fim de vida"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Sobretensão"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Falha não especificada"
                BatteryManager.BATTERY_HEALTH_COLD -> "Fria"
                else -> "Não disponível"
            }

            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, e.g. 312 means 31.2 °C; it is
            // passed on unconverted, and is -1 when unknown.
            val temp = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1

            // coerceAtLeast keeps the derived used figures from going negative if the two readings
            // disagree.
            return JSONObject()
                .put("batteryLevel", batteryPct)
                .put("batteryStatus", status)
                .put("batteryHealth", health)
                .put("batteryTemp", temp)
                .put("ramTotal", memoryInfo.totalMem)
                .put("ramFree", memoryInfo.availMem)
                .put("ramUsed", (memoryInfo.totalMem - memoryInfo.availMem).coerceAtLeast(0L))
                .put("storageTotal", storageTotal)
                .put("storageFree", storageFree)
                .put("storageUsed", (storageTotal - storageFree).coerceAtLeast(0L))
                .put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL)
                .put("androidVersion", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
                .toString()
        }

        @JavascriptInterface
        fun mobileStatsJson(): String {
            val result = JSONObject()
            // These are cumulative mobile byte counts since boot for the whole device, so the page
            // must subtract two readings to get the traffic in between.
            val rx = TrafficStats.getMobileRxBytes()
            val tx = TrafficStats.getMobileTxBytes()
            
            // Negative values mean the counters are unavailable
            result.put("available", rx >= 0 && tx >= 0)
            result.put("rx", rx)
            result.put("tx", tx)
            return result.toString()
        }

        @JavascriptInterface
        fun openShizuku(): Boolean {
            return try {
                val intent = packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                if (intent != null) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=moe.shizuku.privileged.api")))
                }
                true
            } catch (e: Exception) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api")))
                    true
                } catch (e2: Exception) {
                    false
                }
            }
        }

        @JavascriptInterface
        fun openWirelessDebugging(): Boolean {
            return try {
                // Opens developer options, where wireless debugging is found; returns false if
                // that settings screen cannot be opened on this device.
                startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
