/*
 * Stand-in for the servers that the app calls: the licence server https://licensing.example, which
 * always refuses, and the two connectivity checks that SmartDetectionManager probes. One HTTPS
 * server on 127.0.0.1:443; stubs/hosts points their names here and the build's self-signed
 * certificate (system property stub.keystore, also the trust store) serves them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private val password = "changeit".toCharArray()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        // The default TLS provider: under Robolectric, Conscrypt, which the JDK's own engine can't share.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/generate_204") { reply(it, 204, null) }
            createContext("/cdn-cgi/trace") { reply(it, 200, "h=www.cloudflare.com\nip=127.0.0.1\nloc=PT\n") }
            createContext("/api/app/challenge") {
                val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
                nonces.add(nonce)
                reply(it, 200, JSONObject().put("nonce", nonce).toString())
            }
            createContext("/api/app/activate") {
                val body = JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8))
                reply(it, 403, JSONObject().put("authorized", false).put("error", refusal(body)).toString())
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Why activation is refused; with a valid signature of an issued nonce it still is. */
    private fun refusal(body: JSONObject): String {
        val nonce = body.optString("nonce")
        if (!nonces.remove(nonce)) return "Desafio desconhecido ou já utilizado."
        val signed = runCatching {
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("publicKey"))))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(nonce.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!signed) return "Assinatura do dispositivo inválida."
        return "Servidor de licenças de substituição: nenhuma licença pode ser ativada aqui."
    }

    fun reply(exchange: HttpExchange, code: Int, text: String?, type: String = "application/json") {
        val bytes = text?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1L)
        exchange.responseBody.use { out -> bytes?.let { out.write(it) } }
    }
}
