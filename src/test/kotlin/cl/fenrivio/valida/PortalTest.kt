/*
 * Runs the app against a local DemoPortal built from stubs/seed.json and checks the screens for
 * join, event choice, scanning, counters, history, back, logout and failures. Field initializers
 * start a fresh portal and Phone for each test, and the After step stops both. Tests that stop the
 * portal midway start a new one and reassign it, so the After step always has a running server to
 * stop. A new DemoPortal holds no tokens and no used tickets, which the expiry test relies on.
 */
package cl.fenrivio.valida

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DemoPortal

/** Jobs 2 to 7 from the app's start, against the portal's stand-in at https://portal.example. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    /**
     * Read once per test instance, relative to the working directory, so a restart within a test
     * can reuse the same seed.
     */
    private val seed = File("stubs/seed.json").readText()
    /**
     * Declared var so a test can swap in a new server; close() stops whichever one is current.
     */
    private var portal = DemoPortal(seed).start()
    private val phone = Phone()

    @After
    fun close() {
        phone.close()
        portal.stop()
    }

    private fun screen() = phone.screen()

    /**
     * Taps through login and submits the code; callers assert on whatever screen follows, which
     * may be the event list or an error.
     */
    private fun join(code: String = "K7QM4TZP9X") {
        phone.tap("VINCULAR DEMO WEB")
        phone.type(code)
        phone.tap("CONECTAR CON MI DEMO")
    }

    /**
     * Leaves Festival Demo Norte's scanner open with the camera allowed, in the order join, event,
     * scan, grant, ready for scan().
     */
    private fun scanScreen() {
        join()
        phone.tap("Festival Demo Norte")
        phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
        phone.answerCamera(allow = true)
    }

    private fun scan(qr: String) {
        phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
        phone.showQr(qr)
    }

    @Test
    fun joinKeepsTheTokenAndListsTheEvents() {
        // DemoPortal compares the code exactly, so success here means the app trims and uppercases
        // the typed code before posting it.
        join(" k7qm4tzp9x ")
        assertTrue(screen(), screen().contains("DEMO CONECTADA · NO AUTORIZA INGRESOS REALES"))
        assertTrue(screen().endsWith("[Festival Demo Norte]\n[Charla Demo Sur]\n[CERRAR SESIÓN]"))
        // One join adds exactly one token to the portal's live set.
        assertEquals(1, portal.tokens.size)
    }

    @Test
    fun scansShowLabelHolderAndCounters() {
        scanScreen()
        scan("DEMO-NORTE-0001")
        // The counters come from the scan reply's summary: 2 sold for this event with cancelled
        // tickets left out, 1 admitted, so 1 remaining.
        assertTrue(screen(), screen().contains("DEMO: PRIMERA LECTURA ACEPTADA ✓\nSIMULACIÓN · NO AUTORIZA INGRESO REAL\nCamila Rojas"))
        assertTrue(screen().contains("Ingresaron 1 de 2 demo · Faltan 1 · Aforo 300"))
        // The first pair re-reads the ticket just accepted. An invalid QR has no holder, so its
        // label is followed straight by the next button's bracket.
        for ((qr, label) in listOf(
            "DEMO-NORTE-0001" to "RECHAZADA: YA UTILIZADA\nSIMULACIÓN · NO AUTORIZA INGRESO REAL\nCamila Rojas",
            "DEMO-SUR-0001" to "RECHAZADA: OTRO EVENTO\nSIMULACIÓN · NO AUTORIZA INGRESO REAL\nTomás Pérez",
            "DEMO-NORTE-0003" to "RECHAZADA: CANCELADA\nSIMULACIÓN · NO AUTORIZA INGRESO REAL\nValentina Soto",
            "NO-ES-ENTRADA" to "RECHAZADA: QR INVÁLIDO\nSIMULACIÓN · NO AUTORIZA INGRESO REAL\n[",
        )) {
            scan(qr)
            assertTrue(screen(), screen().contains(label))
        }
    }

    @Test
    fun countersAndHistoryComeFromThePortal() {
        scanScreen()
        // Two reads of the same ticket give accepted and then already used; leaving and
        // re-entering the event means the values checked next are fetched again.
        scan("DEMO-NORTE-0002")
        scan("DEMO-NORTE-0002")
        phone.tap("CAMBIAR EVENTO")
        phone.tap("Festival Demo Norte")
        phone.tap("ACTUALIZAR CONTADORES")
        assertTrue(screen(), screen().contains("Ingresaron 1 de 2 demo · Faltan 1 · Aforo 300"))
        phone.tap("HISTORIAL")
        // The portal keeps attempts newest first, so the repeat read's row comes before the
        // accepted one.
        val rows = screen().lines().filter { it.startsWith("Entrada") || it.startsWith("Aceptada") }
        assertEquals(listOf("Entrada ya utilizada", "Aceptada en la demo"), rows)
        phone.tap("VOLVER AL ESCÁNER")
        assertTrue(screen().contains("[ACTUALIZAR CONTADORES]"))
    }

    @Test
    fun backAndLogoutWithASession() {
        join()
        phone.tap("Charla Demo Sur")
        // performClick without settle leaves the counters job pending, so the back press below
        // lands while it runs.
        phone.button("ACTUALIZAR CONTADORES").performClick()
        // Back is ignored while the job runs, whose counters then show.
        @Suppress("DEPRECATION") phone.activity.onBackPressed()
        phone.settle()
        assertTrue(screen(), screen().contains("Ingresaron 0 de 1 demo · Faltan 1 · Aforo 80"))
        phone.back()
        assertTrue(screen().contains("[Festival Demo Norte]"))
        // The token is taken before logout so it can be replayed afterwards.
        val token = portal.tokens.single()
        phone.tap("CERRAR SESIÓN")
        assertTrue(screen().contains("[VINCULAR DEMO WEB]"))
        // Waits until the portal has removed the token; a request carrying it must then get 401.
        phone.until { portal.tokens.isEmpty() }
        val connection = URI("https://portal.example/api/admin/events").toURL().openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, connection.responseCode)
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        scanScreen()
        // A new portal knows no tokens, so the app's stored token now gets 401, and the app must
        // go back to login with a toast.
        portal.stop()
        portal = DemoPortal(seed).start()
        phone.tap("ACTUALIZAR CONTADORES")
        assertTrue(screen().contains("[VINCULAR DEMO WEB]"))
        assertEquals("Sesión vencida. Inicia sesión.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun joinErrorsShowTheirMessages() {
        // This code gets the app's format message rather than the portal's unknown-code reply, so
        // it is refused before any join succeeds.
        join("AB0K9MNPQR")
        assertTrue(screen().contains("Escribe los 10 caracteres del código que aparece en el portal."))
        phone.type("ZZZZZZZZZZ")
        phone.tap("CONECTAR CON MI DEMO")
        assertTrue(screen(), screen().contains("No existe una demo con ese código."))
        // With the portal stopped the connection fails, which the app reports as a network error;
        // the restart below keeps the After step's stop valid.
        portal.stop()
        phone.type("K7QM4TZP9X")
        phone.tap("CONECTAR CON MI DEMO")
        assertTrue(screen(), screen().contains("No pudimos conectar con el portal de demos. Revisa tu conexión a internet."))
        portal = DemoPortal(seed).start()
    }

    @Test
    fun scanWithThePortalDownIsNotConfirmed() {
        scanScreen()
        // The portal goes down after the scanner is open, so the read is sent and fails, and the
        // screen must say it is unconfirmed.
        portal.stop()
        scan("DEMO-NORTE-0001")
        assertTrue(screen(), screen().contains("SIN CONFIRMACIÓN. Revisa conexión e historial antes de autorizar el ingreso."))
        portal = DemoPortal(seed).start()
    }

    @Test
    fun emptyEventListSaysSo() {
        portal.stop()
        // A seed with no events and no tickets, so the join succeeds and the event list comes back
        // empty.
        portal = DemoPortal("""{"code": "K7QM4TZP9X", "events": [], "tickets": []}""").start()
        join()
        assertTrue(screen(), screen().contains("No tienes eventos asignados. Contacta al administrador.\n[CERRAR SESIÓN]"))
    }
}
