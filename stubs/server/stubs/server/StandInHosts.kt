// Stands in for name resolution and TLS on the host: https requests for exactly the app's server
// hosts go as plain http to the loopback stand-in (ControlApiStandIn) on the port set here; any
// other https host fails, so nothing reaches the internet.
package stubs.server

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StandInHosts {
    val HOSTS = setOf("control.example", "control-api.example", "vpn-service.example", "news-api.example", "www.gstatic.com")

    // System properties, so a second (Robolectric sandbox) copy of this class shares the state.
    private const val PORT = "stubs.server.port"
    private const val DOWN = "stubs.server.down"
    private const val INSTALLED = "stubs.server.handler"

    /** Points the hosts at the stand-in on [port]; the URL handler is installed once per JVM. */
    fun install(port: Int) {
        System.setProperty(PORT, port.toString())
        if (System.getProperties().putIfAbsent(INSTALLED, "true") == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        }
    }

    /** A host marked down fails every request with an IOException until marked up again. */
    fun setDown(host: String, down: Boolean) {
        val hosts = downHosts().let { if (down) it + host else it - host }
        System.setProperty(DOWN, hosts.joinToString(","))
    }

    private fun downHosts() = System.getProperty(DOWN).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()

    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host !in HOSTS) throw IOException("Host ${u.host} is not served here")
            // As on a device, a down host fails when connecting, not when the connection is made.
            if (u.host in downHosts()) return Down(u)
            val port = System.getProperty(PORT)?.toIntOrNull() ?: throw IOException("Stand-in port is not set")
            // Same path and query; the result is the JDK's java.net.HttpURLConnection.
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port, u.file).openConnection(Proxy.NO_PROXY)
        }

        // Keeps URL.equals/hashCode from resolving these names.
        override fun getHostAddress(u: URL): InetAddress? = null
    }

    private class Down(u: URL) : HttpURLConnection(u) {
        override fun connect() = throw IOException("Host ${url.host} is down")
        override fun getInputStream(): InputStream = throw IOException("Host ${url.host} is down")
        override fun getOutputStream(): OutputStream = throw IOException("Host ${url.host} is down")
        override fun disconnect() {}
        override fun usingProxy() = false
    }
}
