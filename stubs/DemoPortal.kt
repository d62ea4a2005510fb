/*
 * Stand-in for the demo web portal (https://portal.example), which can't be had here. It serves
 * HTTPS on 127.0.0.1:443 the six calls that MainActivity makes, with the portal's rules computed
 * from its state: one demo read from a seed (stubs/seed.json: its code, events and tickets), which
 * lasts 2 hours from the start. The build points portal.example at this machine and makes the
 * certificate (pom.xml); it is compiled with the tests, not into the app.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class DemoPortal(seed: String) {
    private val demo = JSONObject(seed)
    private val code = demo.getString("code")
    private val expires = System.currentTimeMillis() + 2 * 3600 * 1000L
    private val events = demo.getJSONArray("events").let { all -> List(all.length()) { all.getJSONObject(it) } }
    private val tickets = demo.getJSONArray("tickets").let { all -> List(all.length()) { all.getJSONObject(it) } }
    private val used = mutableSetOf<String>()
    /** Live bearer tokens: join adds one, logout removes it. */
    val tokens = mutableSetOf<String>()
    /** Scan attempts, newest first, each with its event id. */
    private val attempts = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var server: HttpsServer

    fun start(): DemoPortal {
        val password = "valida".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("portal.keystore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val (status, body) = try {
                synchronized(this) { answer(exchange) }
            } catch (exc: Exception) {
                400 to detail("Solicitud inválida.")
            }
            println("portal: ${exchange.requestMethod} ${exchange.requestURI} -> $status")
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun detail(text: String) = JSONObject().put("detail", text)

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val now = System.currentTimeMillis()
        if (route == "POST /api/demo/join") {
            if (JSONObject(body).optString("code") != code) return 404 to detail("No existe una demo con ese código.")
            if (now > expires) return 410 to detail("La demo venció. Crea otra en el portal.")
            val token = UUID.randomUUID().toString()
            tokens += token
            return 200 to JSONObject().put("demo", true).put("access_token", token)
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens || now > expires) return 401 to detail("Sesión no válida o vencida.")
        if (route == "GET /api/admin/events") {
            return 200 to JSONArray(events.map { JSONObject().put("id", it.getString("id")).put("title", it.getString("title")) })
        }
        if (route == "POST /api/auth/logout") {
            tokens -= token!!
            return 200 to JSONObject()
        }
        val eventId = if (route == "POST /api/gate/scan") JSONObject(body).getString("event_id")
        else exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("event_id=") }
            ?.let { URLDecoder.decode(it.removePrefix("event_id="), "UTF-8") }
        val event = events.firstOrNull { it.getString("id") == eventId } ?: return 404 to detail("Evento desconocido.")
        return when (route) {
            "POST /api/gate/scan" -> 200 to scan(event, JSONObject(body).getString("qr"), now)
            "GET /api/gate/summary" -> 200 to summary(event)
            "GET /api/gate/history" -> 200 to JSONArray(attempts.filter { it.first == eventId }.take(200).map { it.second })
            else -> 404 to detail("Ruta desconocida.")
        }
    }

    /** Judges a read, marks a first read of this event's ticket as used and records the attempt. */
    private fun scan(event: JSONObject, qr: String, now: Long): JSONObject {
        val ticket = tickets.firstOrNull { it.getString("qr") == qr }
        val result = when {
            ticket == null -> "invalid"
            ticket.getString("event") != event.getString("id") -> "wrong_event"
            ticket.optBoolean("cancelled") -> "cancelled"
            !used.add(qr) -> "already_used"
            else -> "accepted"
        }
        attempts.add(0, event.getString("id") to JSONObject().put("at", now / 1000).put("result", result))
        return JSONObject().put("result", result).put("name", ticket?.getString("name") ?: JSONObject.NULL)
            .put("summary", summary(event))
    }

    /** Counts of the event's tickets: sold leaves cancelled ones out, admitted are those used. */
    private fun summary(event: JSONObject): JSONObject {
        val sold = tickets.filter { it.getString("event") == event.getString("id") && !it.optBoolean("cancelled") }
        val admitted = sold.count { it.getString("qr") in used }
        return JSONObject().put("admitted", admitted).put("sold", sold.size)
            .put("remaining_to_enter", sold.size - admitted).put("capacity", event.getInt("capacity"))
    }
}
