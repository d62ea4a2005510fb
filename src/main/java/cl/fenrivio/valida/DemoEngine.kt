/*
 * Simulates ticket scanning offline: scan maps a QR string to a result key and logs each attempt
 * newest first, and reset clears the used flag and the log together.
 */
package cl.fenrivio.valida

class DemoEngine {
    data class Attempt(val result: String, val at: Long)

    companion object {
        const val VALID_QR = "CHE-DEMO:ENTRADA-01"
        const val OTHER_EVENT_QR = "CHE-DEMO:OTRO-EVENTO"
    }

    private var used = false
    private val attempts = mutableListOf<Attempt>()

    val history: List<Attempt> get() = attempts.toList()

    fun scan(qr: String): String {
        val result = when (qr) {
            // The valid code succeeds once, then reads as already used until reset.
            VALID_QR -> if (used) "demo_already_used" else { used = true; "demo_first_read" }
            OTHER_EVENT_QR -> "demo_wrong_event"
            else -> "demo_invalid"
        }

        attempts.add(0, Attempt(result, System.currentTimeMillis()))
        // Caps the log at 200 entries by dropping the oldest, kept last.
        if (attempts.size > 200) attempts.removeAt(attempts.lastIndex)
        return result
    }

    fun reset() {
        used = false
        attempts.clear()
    }
}
