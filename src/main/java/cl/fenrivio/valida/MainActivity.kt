/*
 * Builds every screen in code and lets an operator validate QR tickets, either against a demo web
 * portal joined with a 10-character code or in an offline rehearsal backed by DemoEngine. Each
 * screen method calls screen() to rebuild the view tree and then adds text, inputs and buttons.
 * Network work goes through job(), which runs request() on one background thread and hands the
 * result back on the UI thread. Shared fields (token, base, eventId, demoMode, connectedDemo,
 * currentScreen) decide which endpoint, banner and back-navigation path apply. The generation
 * counter and the busy flag tie each async result to the screen that started it and allow only one
 * job at a time.
 */
package cl.fenrivio.valida

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Root container of the current screen, replaced by every screen() call; input() and button()
     * add to it, so they must run after screen().
     */
    private lateinit var layout: LinearLayout
    /**
     * Recreated hidden by each screen(); job() shows it while work is pending.
     */
    private var progress: ProgressBar? = null
    /**
     * Set only by scanScreen(); other screens leave the old reference in place.
     */
    private var counts: TextView? = null
    /**
     * Reassigned by each screen that reports messages; job() writes errors here.
     */
    private var status: TextView? = null
    private var scanner: DecoratedBarcodeView? = null
    /**
     * Set by the scan button and cleared on each accepted decode, so the continuous decoder acts
     * on at most one QR per press.
     */
    private var scanning = false
    /**
     * True between onResume and onPause; the scan button only resumes the camera while this holds.
     */
    private var foreground = false
    /**
     * Incremented by screen(); job() captures it and drops results whose captured value no longer
     * matches.
     */
    private var generation = 0
    private val lime = Color.rgb(188, 255, 71)
    /**
     * One thread, so jobs and logout calls run one after another in submission order; shut down in
     * onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by job() through compareAndSet, so a second job is refused while one is pending; buttons
     * also ignore clicks while it is set.
     */
    private val busy = AtomicBoolean(false)
    /**
     * True after a successful join; login() and logout() clear it, and screen() shows a banner
     * while it is set.
     */
    private var connectedDemo = false
    /**
     * Offline rehearsal flag; when set, scans, events and history use DemoEngine instead of
     * request().
     */
    private var demoMode = false
    /**
     * Bearer token from the join response; empty means no session, and request() only sends
     * Authorization when it is non-empty.
     */
    private var token = ""
    private val demoOrigin = "https://portal.example"
    /**
     * Name of the visible screen, read only by onBackPressed to pick where back goes.
     */
    private var currentScreen = "login"
    private val demo = DemoEngine()
    /**
     * Buttons of the current screen; job() disables them during work and screen() clears the list.
     */
    private val controls = ArrayList<Button>()
    /**
     * Default origin for request(); set to demoOrigin when joining.
     */
    private var base = ""
    /**
     * Event chosen on the events screen, or "demo" in rehearsal; sent with scan, summary and
     * history requests.
     */
    private var eventId = ""

    /**
     * Keeps the HTTP status so job() can recognise 401 separately from other server errors.
     */
    private class ApiError(val status: Int, message: String) : Exception(message)

    /**
     * Creates the view only; callers add it to layout themselves.
     */
    private fun text(value: String, size: Float = 16f): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, 12, 0, 12)
    }

    /**
     * Tears down the previous screen first: pausing and dropping the scanner stops the old camera
     * preview, and bumping generation makes any in-flight job discard its result.
     */
    private fun screen(subtitle: String) {
        scanner?.pause()
        scanner = null
        scanning = false
        generation++
        controls.clear()
        val scroll = ScrollView(this)
        layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 40, 28, 28)
            setBackgroundColor(Color.rgb(9, 12, 10))
        }
        layout.addView(text("Labs Valida ↗", 30f).apply { setTextColor(lime) })
        layout.addView(text(subtitle, 14f))
        // Both flags are set together in login, joinDemo and the offline button, so at most one
        // banner shows.
        if (connectedDemo) {
            layout.addView(text("DEMO CONECTADA · NO AUTORIZA INGRESOS REALES", 15f).apply {
                setTextColor(lime)
            })
        }
        if (demoMode) {
            layout.addView(text("DEMOSTRACIÓN LOCAL · NO AUTORIZA INGRESOS", 15f).apply {
                setTextColor(lime)
            })
        }
        progress = ProgressBar(this).apply { visibility = View.GONE }
        layout.addView(progress)
        // Pads the scroll view by the window insets so content stays clear of the system bars.
        scroll.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
            insets
        }
        scroll.addView(layout)
        setContentView(scroll)
    }

    /**
     * Adds the field to layout immediately, so fields appear in call order between other views.
     */
    private fun input(hintText: String, password: Boolean = false): EditText {
        val value = EditText(this).apply {
            hint = hintText
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            isSingleLine = true
            inputType = if (password)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT
        }
        layout.addView(value)
        return value
    }

    private fun button(title: String, action: () -> Unit): Button {
        val btn = Button(this).apply {
            text = title
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(lime)
            // Clicks are ignored while a job runs; registering in controls lets job() also disable
            // the button.
            setOnClickListener { if (!busy.get()) action() }
        }
        layout.addView(btn)
        controls.add(btn)
        return btn
    }

    /**
     * Performs one HTTP call to origin + path: GET without body, POST with a JSON body. A non-2xx
     * status throws ApiError whose message is the error body's string "detail", a generic hint
     * when that field is absent or not a string, or "Error <code>" when the body is missing or not
     * JSON. Example: a 404 with body {"detail":"x"} throws ApiError(404, "x"); a 500 with no error
     * stream parses "Error 500", fails, and throws ApiError(500, "Error 500").
     */
    private fun request(
        path: String,
        body: JSONObject? = null,
        authToken: String = token,
        origin: String = base,
    ): String {
        val connection = URI(origin + path).toURL().openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx status falls outside 200..299 and surfaces as ApiError
            // instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            // Callers pass an empty authToken (as join does) to send no Authorization header.
            if (authToken.isNotEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray() encodes as UTF-8, matching the JSON content type.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            if (code !in 200..299) {
                val raw = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "Error $code"
                val message = try {
                    JSONObject(raw).opt("detail") as? String ?: "Revisa los datos ingresados."
                } catch (exc: Exception) {
                    "Error $code"
                }
                throw ApiError(code, message)
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both success and thrown ApiError, so every connection is released.
            connection.disconnect()
        }
    }

    /**
     * Runs action on the executor and passes its string to done on the UI thread. A call made
     * while another job is pending returns at once without queuing. busy is cleared before the
     * finishing and generation checks, so a discarded result never blocks the next screen's job.
     * Exceptions thrown by done, such as JSON parsing of an unexpected body, become a generic
     * status message.
     */
    private fun job(action: () -> String, done: (String) -> Unit) {
        if (!busy.compareAndSet(false, true)) return
        // Results that arrive after the screen was replaced are discarded.
        val current = generation
        progress?.visibility = View.VISIBLE
        controls.forEach { it.isEnabled = false }
        executor.execute {
            try {
                val result = action()
                runOnUiThread {
                    busy.set(false)
                    if (isFinishing || generation != current) return@runOnUiThread
                    progress?.visibility = View.GONE
                    controls.forEach { it.isEnabled = true }
                    try {
                        done(result)
                    } catch (exc: Exception) {
                        status?.text = "El servidor respondió con datos inesperados. Reintenta o consulta al organizador."
                    }
                }
            } catch (exc: Exception) {
                runOnUiThread {
                    busy.set(false)
                    if (generation != current || isFinishing) return@runOnUiThread
                    progress?.visibility = View.GONE
                    controls.forEach { it.isEnabled = true }
                    // A 401 during a session drops the token and returns to login; without a token
                    // (the join call) the server's message is shown instead.
                    if (exc is ApiError && exc.status == 401 && token.isNotEmpty()) {
                        token = ""
                        login()
                        Toast.makeText(this, "Sesión vencida. Inicia sesión.", Toast.LENGTH_LONG).show()
                    } else {
                        // ApiError shows the server's text; other failures without a token can
                        // only come from join, so they suggest checking connectivity; with a token
                        // they warn that the entry is not confirmed.
                        status?.text = when {
                            exc is ApiError -> exc.message
                            token.isEmpty() -> "No pudimos conectar con el portal de demos. Revisa tu conexión a internet."
                            else -> "SIN CONFIRMACIÓN. Revisa conexión e historial antes de autorizar el ingreso."
                        }
                        status?.setTextColor(Color.rgb(255, 139, 131))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is not read, so every fresh start begins at login.
        login()
    }

    /**
     * Resets the mode flags but leaves token and base; logout() and the 401 path clear the token
     * before calling it.
     */
    private fun login() {
        demoMode = false
        connectedDemo = false
        currentScreen = "login"
        screen("Prueba Boletos Demo desde tu teléfono")
        layout.addView(text("Crea un evento ficticio en portal.example/boletos-demo y vincula su código. No necesitas cuenta ni Tailscale.", 16f))
        button("VINCULAR DEMO WEB") { joinDemo() }
        layout.addView(text("También puedes ensayar sin conexión con los QR locales.", 14f))
        button("PROBAR SIN CONEXIÓN") {
            // Resetting before entering makes each offline rehearsal start with empty history.
            demo.reset()
            demoMode = true
            events()
        }
        status = text("")
        layout.addView(status)
    }

    private fun joinDemo() {
        currentScreen = "join"
        connectedDemo = false
        screen("Vincular con tu evento de prueba")
        layout.addView(text("Abre el portal de demos en otra pantalla, crea tu demo y escribe su código de 10 caracteres. Cada demo dura 2 horas.", 16f))
        val code = input("Código de la demo web").apply {
            inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_CLASS_TEXT
        }
        status = text("")
        layout.addView(status)
        button("CONECTAR CON MI DEMO") {
            // Input is trimmed and upper-cased, then must be exactly 10 characters from A-Z and
            // 2-9; " ab3k9mnpqr " becomes "AB3K9MNPQR" and passes, while any 0 or 1 fails.
            val value = code.text.toString().trim().uppercase()
            if (!Regex("[A-Z2-9]{10}").matches(value)) {
                status?.text = "Escribe los 10 caracteres del código que aparece en el portal."
                return@button
            }
            // Set before the job so later requests default to this origin; the join call itself
            // passes the origin explicitly and no token.
            base = demoOrigin
            job({
                request(
                    "/api/demo/join",
                    JSONObject().put("code", value),
                    authToken = "",
                    origin = demoOrigin,
                )
            }) { raw ->
                val data = JSONObject(raw)
                // The token is stored only when the response has demo true.
                if (!data.optBoolean("demo")) {
                    status?.text = "El servidor no corresponde a la demo."
                    return@job
                }
                // getString throws on a missing token; job() turns that into the generic
                // unexpected-data message.
                token = data.getString("access_token")
                connectedDemo = true
                demoMode = false
                code.text.clear()
                events()
            }
        }
        button("VOLVER") { login() }
    }

    private fun events() {
        currentScreen = "events"
        screen("Selecciona el evento asignado")
        // Offline mode offers fixed buttons and makes no request.
        if (demoMode) {
            layout.addView(text("Ensayo sin internet, sin pagos y sin entradas reales. La primera lectura se distingue de una repetida.", 16f))
            button("ABRIR EVENTO DE ENSAYO") {
                eventId = "demo"
                scanScreen("EVENTO DE ENSAYO")
            }
            button("VER QR DE PRUEBA") { demoCodes() }
            button("SALIR DE LA DEMOSTRACIÓN") { logout() }
            return
        }
        status = text("Cargando eventos…")
        layout.addView(status)
        // Each event in the response becomes a button; its title and id are read again on click
        // from the captured JSON object.
        job({ request("/api/admin/events") }) { raw ->
            status?.text = ""
            val events = JSONArray(raw)
            // The logout button is still added after this message.
            if (events.length() == 0) {
                status?.text = "No tienes eventos asignados. Contacta al administrador."
            }
            for (i in 0 until events.length()) {
                val event = events.getJSONObject(i)
                button(event.getString("title")) {
                    eventId = event.getString("id")
                    scanScreen(event.getString("title"))
                }
            }
            button("CERRAR SESIÓN") { logout() }
        }
    }

    /**
     * Captures token and origin before clearing them so the server logout uses the old session.
     * The call is fire-and-forget on the executor, after any job already queued, and its failure
     * is ignored; the UI returns to login at once. Nothing is sent when the token is blank, as in
     * offline mode.
     */
    private fun logout() {
        val oldToken = token
        val oldOrigin = base
        token = ""
        demoMode = false
        connectedDemo = false
        demo.reset()
        login()
        if (oldToken.isNotBlank()) {
            executor.execute {
                try {
                    request("/api/auth/logout", JSONObject(), oldToken, oldOrigin)
                } catch (exc: Exception) {
                }
            }
        }
    }

    /**
     * Maps DemoEngine result codes to labels; any unknown code shows as an invalid QR.
     */
    private fun demoLabel(code: String) = when (code) {
        "demo_first_read" -> "SIMULACIÓN: PRIMERA LECTURA ✓"
        "demo_already_used" -> "SIMULACIÓN: YA UTILIZADA"
        "demo_wrong_event" -> "SIMULACIÓN: OTRO EVENTO"
        else -> "SIMULACIÓN: QR INVÁLIDO"
    }

    private fun simulate(qr: String) {
        val result = demo.scan(qr)
        status?.text = "${demoLabel(result)}\nENSAYO LOCAL: NO AUTORIZA INGRESO"
        // Only a first read is shown in lime; every other outcome uses the error colour.
        status?.setTextColor(if (result == "demo_first_read") lime else Color.rgb(255, 139, 131))
    }

    private fun demoCodes() {
        currentScreen = "codes"
        screen("Códigos para ensayar")
        layout.addView(text("Abre los QR en otra pantalla para apuntar con la cámara. También puedes comprobar el flujo con los botones del evento de ensayo.", 16f))
        // Renders two fixed strings as QR images for pointing the camera at from another screen.
        for ((label, value) in listOf(
            "Entrada de ensayo" to DemoEngine.VALID_QR,
            "Otro evento" to DemoEngine.OTHER_EVENT_QR,
        )) {
            layout.addView(text(label, 20f))
            val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 480, 480)
            // Row-major fill as createBitmap expects: x = index % 480, y = index / 480, so index
            // 481 reads module (1, 1).
            val pixels = IntArray(480 * 480) { index ->
                if (matrix[index % 480, index / 480]) Color.BLACK else Color.WHITE
            }
            val bitmap = Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888)
            layout.addView(ImageView(this).apply {
                setImageBitmap(bitmap)
                contentDescription = label
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (260 * resources.displayMetrics.density).toInt(),
            ))
        }
        button("VOLVER AL EVENTO DE ENSAYO") {
            eventId = "demo"
            scanScreen("EVENTO DE ENSAYO")
        }
    }

    /**
     * getInt throws if any of the four keys is missing; from inside done that becomes the generic
     * error message.
     */
    private fun showCounts(summary: JSONObject) {
        counts?.text = "Ingresaron ${summary.getInt("admitted")} de ${summary.getInt("sold")} demo · Faltan ${summary.getInt("remaining_to_enter")} · Aforo ${summary.getInt("capacity")}"
    }

    /**
     * Builds a QR-only preview that stays paused until the scan button arms it; onResume resumes
     * it only while scanning is set.
     */
    private fun scanScreen(title: String) {
        currentScreen = "scan"
        screen(title)
        counts = text(if (demoMode) "Contadores de ensayo: consulta el historial local" else "Contadores disponibles al actualizar", 14f)
        layout.addView(counts)
        val preview = DecoratedBarcodeView(this).apply {
            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        }
        layout.addView(preview, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (320 * resources.displayMetrics.density).toInt()))
        scanner = preview
        status = text("Pulsa ESCANEAR para validar una entrada.", 20f)
        layout.addView(status)
        preview.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // Decodes are ignored unless armed and idle; disarming and pausing here limits
                // each press to one validation.
                if (!scanning || busy.get()) return
                scanning = false
                preview.pause()
                status?.text = "VERIFICANDO…"
                // Rehearsal scans are judged locally and never reach the network.
                if (demoMode) {
                    simulate(result.text)
                    return
                }
                val body = JSONObject().put("event_id", eventId).put("qr", result.text)
                job({ request("/api/gate/scan", body) }) { raw ->
                    val data = JSONObject(raw)
                    val resultCode = data.getString("result")
                    // The summary is optional; counts update only when it is present.
                    data.optJSONObject("summary")?.let { showCounts(it) }
                    val label = when (resultCode) {
                        "accepted" -> "DEMO: PRIMERA LECTURA ACEPTADA ✓"
                        "already_used" -> "RECHAZADA: YA UTILIZADA"
                        "wrong_event" -> "RECHAZADA: OTRO EVENTO"
                        "cancelled" -> "RECHAZADA: CANCELADA"
                        else -> "RECHAZADA: QR INVÁLIDO"
                    }
                    // The name line is added only when the field exists and is not JSON null.
                    status?.text = label + "\nSIMULACIÓN · NO AUTORIZA INGRESO REAL" +
                        if (data.isNull("name")) "" else "\n" + data.getString("name")
                    status?.setTextColor(if (resultCode == "accepted") lime else Color.rgb(255, 139, 131))
                }
            }
        })
        button("ESCANEAR SIGUIENTE / REINTENTAR") {
            if (busy.get()) return@button
            // Request code 7 is matched in onRequestPermissionsResult; after a grant the operator
            // presses again to arm scanning.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 7)
            } else {
                scanning = true
                status?.text = "Apunta al QR"
                status?.setTextColor(Color.WHITE)
                // Outside the foreground the camera stays paused; onResume resumes it because
                // scanning is now true.
                if (foreground) preview.resume()
            }
        }
        if (demoMode) {
            button("SIMULAR PRIMERA / SEGUNDA LECTURA") {
                scanning = false
                preview.pause()
                simulate(DemoEngine.VALID_QR)
            }
            button("VER QR DE PRUEBA") { demoCodes() }
            // Clears the local history, then rebuilds the screen so counts and status start over.
            button("REINICIAR ENSAYO") {
                demo.reset()
                scanScreen(title)
            }
        }
        button("HISTORIAL") {
            scanning = false
            preview.pause()
            history(title)
        }
        if (!demoMode) {
            button("ACTUALIZAR CONTADORES") {
                // The event id is URL-encoded before being placed in the query string.
                job({ request("/api/gate/summary?event_id=" + URLEncoder.encode(eventId, "UTF-8")) }) {
                    showCounts(JSONObject(it))
                }
            }
        }
        button("CAMBIAR EVENTO") { events() }
        button("CERRAR SESIÓN") { logout() }
    }

    /**
     * Lists past attempts: from DemoEngine's history in rehearsal, otherwise from the server for
     * the current event.
     */
    private fun history(title: String) {
        currentScreen = "history"
        screen("Historial · $title")
        status = text("Cargando…")
        layout.addView(status)
        if (demoMode) {
            status?.text = if (demo.history.isEmpty()) {
                "Todavía no hay lecturas de ensayo."
            } else "Solo simulaciones locales"
            demo.history.forEach { row ->
                val date = DateFormat.getTimeInstance().format(Date(row.at))
                layout.addView(text("$date\n${demoLabel(row.result)}"))
            }
            button("VOLVER AL ENSAYO") { scanScreen(title) }
            return
        }
        job({ request("/api/gate/history?event_id=" + URLEncoder.encode(eventId, "UTF-8")) }) { raw ->
            status?.text = "Últimos 200 intentos de tu usuario"
            val rows = JSONArray(raw)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // Seconds are scaled to milliseconds, so at = 1 becomes Date(1000).
                val date = DateFormat.getDateTimeInstance().format(Date(row.getLong("at") * 1000))
                val result = when (row.getString("result")) {
                    "accepted" -> "Aceptada en la demo"
                    "already_used" -> "Entrada ya utilizada"
                    "wrong_event" -> "Entrada de otro evento"
                    "cancelled" -> "Entrada cancelada"
                    else -> "QR inválido"
                }
                layout.addView(text("$date\n$result"))
            }
        }
        // Added before the job finishes, so the rows appended by done appear below this button.
        button("VOLVER AL ESCÁNER") { scanScreen(title) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 7) {
            // An empty result array, as when the request is interrupted, counts as denied.
            status?.text = if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                "Cámara habilitada. Pulsa ESCANEAR."
            } else {
                "Cámara denegada. Habilítala en Ajustes para escanear."
            }
        }
    }

    /**
     * Resumes the camera only if a scan was armed before the pause.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        if (scanning) scanner?.resume()
    }

    /**
     * Pauses the camera before the base class so the preview stops while hidden.
     */
    override fun onPause() {
        foreground = false
        scanner?.pause()
        super.onPause()
    }

    /**
     * shutdown() stops accepting tasks but still runs those already submitted, such as a pending
     * logout.
     */
    override fun onDestroy() {
        scanner?.pause()
        token = ""
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Back is ignored while busy. In rehearsal, back from events logs out and from any other
     * screen returns to events. With a session it always rebuilds events, on the join screen it
     * returns to login, and otherwise the default behaviour closes the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (busy.get()) return
        if (demoMode) {
            if (currentScreen == "events") logout() else events()
        }
        else if (token.isNotEmpty()) events()
        else if (currentScreen == "join") login()
        else super.onBackPressed()
    }
}
