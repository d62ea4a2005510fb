/*
 * Checks two rules directly, without driving the screens. ServerAddress.normalize either returns
 * an https origin or throws IllegalArgumentException with a message meant for the user. DemoEngine
 * judges reads against its used state and keeps a history capped at 200.
 */
package cl.fenrivio.valida

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the jobs rest on: ServerAddress (job 11) and DemoEngine's judging and history. */
class RulesTest {
    @Test
    fun serverAddressKeepsOnlyHttpsHostAndPort() {
        // Trims the input, lowercases the host and drops the trailing slash while keeping the
        // port.
        assertEquals("https://portal.example:8443", ServerAddress.normalize(" Portal.Example:8443/ "))
        val refusals = listOf(
            " " to "Indica el servidor del organizador.",
            "http://portal.example" to "Usa un dominio HTTPS sin rutas ni credenciales.",
            "portal.example/api" to "Usa un dominio HTTPS sin rutas ni credenciales.",
            "portal.example?evento=1" to "Usa un dominio HTTPS sin rutas ni credenciales.",
            "ana:clave@portal.example" to "Usa un dominio HTTPS sin rutas ni credenciales.",
        )
        for ((value, message) in refusals) {
            // The input is passed as the assertion message, so a failing case names its value.
            assertEquals(value, message, assertThrows(IllegalArgumentException::class.java) { ServerAddress.normalize(value) }.message)
        }
    }

    @Test
    fun demoHistoryIsNewestFirstAndKeepsTheLast200() {
        val demo = DemoEngine()
        assertEquals("demo_first_read", demo.scan(DemoEngine.VALID_QR))
        assertEquals("demo_wrong_event", demo.scan(DemoEngine.OTHER_EVENT_QR))
        assertEquals("demo_wrong_event", demo.history.first().result)
        // 2 reads plus 199 make 201; the cap of 200 drops the oldest, the first read, so the
        // wrong-event read becomes the last entry.
        repeat(199) { demo.scan("OTRO-$it") }
        assertEquals(200, demo.history.size)
        assertEquals("demo_wrong_event", demo.history.last().result)
        demo.reset()
        assertEquals(0, demo.history.size)
        assertEquals("demo_first_read", demo.scan(DemoEngine.VALID_QR))
    }
}
