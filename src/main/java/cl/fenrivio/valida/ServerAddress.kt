/*
 * Turns a typed server address into a canonical HTTPS origin, rejecting paths, credentials,
 * queries and fragments.
 */
package cl.fenrivio.valida

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

object ServerAddress {
    @Throws(URISyntaxException::class)
    fun normalize(value: String): String {
        val raw = value.trim().trimEnd('/')
        require(raw.isNotBlank()) { "Indica el servidor del organizador." }
        val candidate = if ("://" in raw) raw else "https://$raw"
        val uri = URI(candidate)
        val valid = uri.scheme.equals("https", true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            (uri.path == "" || uri.path == "/") &&
            (uri.port == -1 || uri.port in 1..65535)
        require(valid) { "Usa un dominio HTTPS sin rutas ni credenciales." }
        // Failures surface as IllegalArgumentException from require or as URISyntaxException from
        // URI.
        return URI("https", null, uri.host.lowercase(Locale.ROOT), uri.port, null, null, null).toASCIIString()
    }
}
