/*
 * Watches for a cellular network with Internet capability and decides when its Internet access is
 * stable by repeatedly running HTTPS checks bound to that exact network. start registers a
 * connectivity callback, and onAvailable launches a probe coroutine on the IO scope that samples
 * about every two seconds. The callback thread and the probe coroutine share the volatile
 * counters, and every change is reported through publish to onState. Losing the network, leaving
 * cellular transport or a failed probe pauses or resets the count, while reaching the required
 * count latches completed and calls onStable once.
 */
package com.mitavo.datacycle

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * onState receives status, message, last latency in milliseconds (-1 when unknown) and the current
 * success count.
 */
class SmartDetectionManager(
    context: Context,
    private val onState: (String, String, Long, Int) -> Unit,
    private val onStable: () -> Unit
) {
    companion object {
        private const val TAG = "AlphaSmartDetection"
        /**
         * Samples are spaced by a two-second delay, so six successes span at least ten seconds
         * after the first one.
         */
        private const val REQUIRED_SUCCESSES = 6
        private const val HTTP_TIMEOUT_MS = 2500
        /**
         * A success arriving more than 8000 ms after the previous one restarts the count, e.g.
         * successes at 10000 and 18500 ms give a count of 1, not 2.
         */
        private const val MAX_SAMPLE_GAP_MS = 8_000L
    }

    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * started pairs start with stop; completed is set once and never cleared, so an instance
     * declares stability at most once.
     */
    private val started = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var probeJob: Job? = null

    @Volatile private var currentNetwork: Network? = null
    @Volatile private var successes = 0
    @Volatile private var lastSuccessAt = 0L
    @Volatile private var lastLatency = -1L
    /**
     * Also the message shown by the first publish in start.
     */
    @Volatile private var lastMessage = "A aguardar rede celular…"
    @Volatile private var confirming = false

    fun start() {
        // A repeated start returns here, so no second callback is registered.
        if (!started.compareAndSet(false, true)) return
        publish("A procurar rede celular", lastMessage)

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                currentNetwork = network
                val now = System.currentTimeMillis()
                // A network that reappears within 8000 ms of the last success keeps its count, so
                // a brief drop does not lose progress.
                if (lastSuccessAt > 0 && now - lastSuccessAt > MAX_SAMPLE_GAP_MS) {
                    successes = 0
                }
                lastMessage = "Rede celular encontrada; a validar acesso real à Internet."
                publish("Internet em observação", lastMessage)
                // Cancelling first keeps a single probe loop; the old loop would also exit because
                // currentNetwork no longer matches its network.
                probeJob?.cancel()
                probeJob = scope.launch { probeLoop(network) }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Events for any other network are ignored.
                if (network != currentNetwork) return
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    reset("A rede observada deixou de ser celular.")
                    return
                }
                // Only confirming is cleared here; the probe loop rechecks capabilities itself and
                // waits.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    confirming = false
                    lastMessage = "A rede celular não anuncia capacidade de Internet."
                    publish("Internet não validada", lastMessage)
                }
            }

            override fun onLost(network: Network) {
                if (network != currentNetwork) return
                currentNetwork = null
                confirming = false
                // probeLoop also stops on its next check because currentNetwork is now null.
                probeJob?.cancel()
                lastMessage = "A rede celular está temporariamente indisponível; a aguardar recuperação."
                publish("A aguardar rede celular", lastMessage)
            }
        }

        // On failure stop clears started again, so start may be retried.
        try {
            connectivity.registerNetworkCallback(request, callback!!)
        } catch (e: SecurityException) {
            publish("Erro de monitorização", "Permissão ACCESS_NETWORK_STATE em falta: ${e.message}")
            stop()
        } catch (e: Exception) {
            publish("Erro de monitorização", "Não foi possível registar o monitor de rede: ${e.message}")
            stop()
        }
    }

    private suspend fun probeLoop(network: Network) {
        // The loop ends when the network is lost or replaced, stability is reached, or stop
        // cancels it.
        while (scope.isActive && currentNetwork == network && !completed.get()) {
            // A SecurityException is handled like missing capabilities.
            val caps = try {
                connectivity.getNetworkCapabilities(network)
            } catch (_: SecurityException) {
                null
            }

            if (caps == null ||
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                publish("Internet não validada", "A rede celular ainda não está pronta para acesso à Internet.")
                // Waiting here leaves successes and lastSuccessAt unchanged.
                delay(2_000L)
                continue
            }

            val result = probeExactNetwork(network)
            // A probe can take seconds, so a result is dropped if the network changed or stability
            // was declared meanwhile.
            if (currentNetwork != network || completed.get()) return

            if (result.first) {
                val now = System.currentTimeMillis()
                // Samples too far apart are not consecutive; restart the count
                if (lastSuccessAt > 0 && now - lastSuccessAt > MAX_SAMPLE_GAP_MS) successes = 0
                successes += 1
                confirming = true
                lastSuccessAt = now
                lastLatency = result.second
                lastMessage = "Teste HTTPS bem-sucedido pela rede celular; amostra $successes de ${REQUIRED_SUCCESSES}."
                val status = if (successes >= REQUIRED_SUCCESSES) "Internet estável" else "Internet em observação"
                publish(status, lastMessage)
                // compareAndSet makes the final message and onStable run once, even if the count
                // is already past the threshold.
                if (successes >= REQUIRED_SUCCESSES && completed.compareAndSet(false, true)) {
                    publish("Internet estável", "Internet celular confirmada por $successes verificações HTTPS consecutivas. A automatização será encerrada.")
                    onStable()
                    return
                }
            } else {
                // Clearing lastSuccessAt makes the next success start again at 1 without the gap
                // check.
                successes = 0
                confirming = false
                lastSuccessAt = 0L
                lastLatency = result.second
                lastMessage = result.third
                publish("Internet instável", lastMessage)
            }
            delay(2_000L)
        }
    }

    /**
     * Tries the endpoints in order and returns on the first accepted reply, with latency measured
     * for that endpoint alone; if none succeeds it returns false, -1 and the error from the last
     * attempt.
     */
    private fun probeExactNetwork(network: Network): Triple<Boolean, Long, String> {
        val endpoints = listOf(
            "https://connectivitycheck.gstatic.com/generate_204",  // espera HTTP 204
            "https://www.cloudflare.com/cdn-cgi/trace"
        )
        var lastError = "Os servidores de validação não responderam."
        for (endpoint in endpoints) {
            var connection: HttpURLConnection? = null
            val startNanos = System.nanoTime()
            try {
                connection = network.openConnection(URL(endpoint)) as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = HTTP_TIMEOUT_MS
                connection.readTimeout = HTTP_TIMEOUT_MS
                // A redirect is judged by its own status code, so a 302 fails both checks.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Cache-Control", "no-cache")
                connection.setRequestProperty("Pragma", "no-cache")
                connection.connect()
                val code = connection.responseCode
                // The first endpoint must answer exactly 204; the second must answer 200 with at
                // least one line of body.
                val ok = if (endpoint.contains("generate_204")) code == 204 else {
                    if (code != 200) {
                        false
                    } else {
                        connection.inputStream.bufferedReader().use { it.readLine() != null }
                    }
                }
                // Elapsed time covers connect, response code and any body read, e.g. 3 200 000 ns
                // becomes 3 ms.
                val elapsed = (System.nanoTime() - startNanos) / 1_000_000L
                if (!ok) {
                    lastError = "Resposta inesperada do servidor de validação: HTTP $code."
                    continue
                }
                return Triple(true, elapsed, "HTTPS confirmado ($code) em $elapsed ms.")
            } catch (e: Exception) {
                val friendly = when (e) {
                    is UnknownHostException -> "Falha de DNS na rede celular."
                    is SocketTimeoutException -> "Tempo esgotado ao testar a Internet celular."
                    else -> "Falha no teste HTTPS celular: ${e.javaClass.simpleName}: ${e.message ?: "sem detalhes"}"
                }
                lastError = friendly
            } finally {
                // Runs after success, failure and continue alike, so each attempt releases its
                // connection.
                connection?.disconnect()
            }
        }
        return Triple(false, -1L, lastError)
    }

    /**
     * True from the first success in a run until stability is declared, cleared by failures, loss
     * or reset.
     */
    fun isConfirmingStability(): Boolean = confirming && !completed.get()
    fun isStable(): Boolean = completed.get()

    /**
     * Unlike onLost, this also clears the count and latency; started and completed are kept.
     */
    private fun reset(message: String) {
        confirming = false
        probeJob?.cancel()
        currentNetwork = null
        successes = 0
        lastSuccessAt = 0L
        lastLatency = -1L
        lastMessage = message
        publish("A aguardar rede celular", message)
    }

    private fun publish(status: String, message: String) {
        // Latency and count are read at call time, so callers update those fields before
        // publishing.
        onState(status, message, lastLatency, successes)
        Log.i(TAG, "status=$status successes=$successes latency=$lastLatency message=$message")
    }

    fun stop() {
        // Clearing started allows a later start, but completed stays set, so the loops of a
        // restarted stable manager exit at once.
        if (!started.compareAndSet(true, false)) return
        probeJob?.cancel()
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        currentNetwork = null
        // cancelChildren leaves the scope usable for a later start.
        scope.coroutineContext.cancelChildren()
    }
}
