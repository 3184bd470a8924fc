/*
 * Brings up a single AmneziaWG tunnel through the Go backend from a server description and a
 * stored key, and keeps it only after a chain of checks passes. connect renders an INI-style
 * config text, parses it and sets the tunnel UP. It then, in order, waits for a handshake,
 * confirms the expected peer key, probes HTTP reachability and rechecks after a pause. Any failure
 * sets the tunnel DOWN, clears the active server code and rethrows. disconnect, isUp, serverCode,
 * connectedSince and trafficBytes read or end that same tunnel object, and one instance per
 * process is shared through getInstance.
 */
package com.elledor.app.vpn

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

class AwgTunnelController private constructor(context: Context) {

    private val appContext = context.applicationContext

    private val backend = GoBackend(appContext)

    /**
     * The backend keys its state by this one object, so every call here must pass the same tunnel;
     * state-change callbacks are ignored and status is polled instead.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "freedom"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /**
     * Volatile because connect writes these on an IO thread while the getters may read them from
     * any thread. connectedSinceElapsed uses the elapsedRealtime clock and is set only after every
     * check passes.
     */
    @Volatile private var activeServerCode: String? = null
    @Volatile private var connectedSinceElapsed: Long = 0L

    suspend fun connect(
        server: VpnControlClient.Server,
        key: VpnKeyStore.Record,
        adguardDns: Boolean,
        selectedOnly: Boolean,
        allowedApps: Set<String> = emptySet(),
        onHandshakeConfirmed: (() -> Unit)? = null,
        excludedApps: Set<String> = emptySet()
    ) = withContext(Dispatchers.IO) {
        // Fails before touching the backend if no address was assigned (IllegalStateException) or
        // the peer is not registered (require throws IllegalArgumentException).
        val clientIp = key.clientIp ?: error("CLIENT_IP_MISSING")
        require(key.registered) { "PEER_NOT_REGISTERED" }

        val routing = VpnRoutingPolicy(selectedOnly, allowedApps, excludedApps).forDevice(appContext)

        val config = buildConfig(server, key.privateKey, clientIp, adguardDns, routing)
        val parsed = Config.parse(config.byteInputStream())
        try {
            backend.setState(tunnel, Tunnel.State.UP, parsed)
            activeServerCode = server.code

            // Ждём рукопожатия не дольше HANDSHAKE_WAIT_SECONDS секунд, опрашивая раз в секунду.
            var handshaken = false
            // Each attempt checks before sleeping, so with 15 attempts the wait is at most about
            // 15 s; a handshake first seen on the third poll ends the loop after about 2 s.
            for (attempt in 0 until HANDSHAKE_WAIT_SECONDS) {
                if (backend.getLastHandshake(tunnel) > 0L) {
                    handshaken = true
                    break
                }
                delay(1_000L)
            }
            if (!handshaken) {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                activeServerCode = null
                error("AWG_HANDSHAKE_TIMEOUT")
            }
            // Runs on the IO dispatcher before the peer and connectivity checks, so it can fire
            // for a connection that is then rolled back.
            onHandshakeConfirmed?.invoke()
            // Kept as a lambda so the same check can run again after the stability delay; a
            // statistics failure yields an empty list and counts as the peer being absent.
            val haveCorrectPeer = {
                runCatching { backend.getStatistics(tunnel).peers().map { it.toBase64() } }
                    .getOrDefault(emptyList())
                    .contains(server.publicKey)
            }
            if (!haveCorrectPeer()) {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                activeServerCode = null
                error("AWG_WRONG_PEER_ACTIVE")
            }
            // Handshake-timestamp не гарантирует прикладной связности через туннель,
            // поэтому проверяем реальный HTTP-доступ.
            val connectivity = runCatching { verifyInternetThroughTunnel() }
            if (connectivity.isFailure) {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                activeServerCode = null
                error("AWG_CONNECTIVITY_CHECK_FAILED")
            }
            // Повторная проверка туннеля и пира после короткой выдержки.
            delay(STABILITY_RECHECK_DELAY_MS)
            val stillUp = isUp()
            val peerStillExpected = haveCorrectPeer()
            if (!stillUp || !peerStillExpected) {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                activeServerCode = null
                error("AWG_TUNNEL_UNSTABLE_AFTER_CONNECT")
            }
            connectedSinceElapsed = SystemClock.elapsedRealtime()
        } catch (e: Throwable) {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            activeServerCode = null
            throw e
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Skips teardown when the tunnel is already DOWN; otherwise waits a short settle time so
        // an immediate reconnect does not race the service shutting down.
        if (backend.getState(tunnel) != Tunnel.State.DOWN) {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            delay(SERVICE_TEARDOWN_SETTLE_MS)
        }
        activeServerCode = null
    }

    fun isUp(): Boolean = backend.getState(tunnel) == Tunnel.State.UP

    fun serverCode(): String? = activeServerCode

    fun connectedSince(): Long = connectedSinceElapsed

    /**
     * Returns received then sent byte totals, or null when the tunnel is not UP or statistics
     * cannot be read.
     */
    fun trafficBytes(): Pair<Long, Long>? {
        if (!isUp()) return null
        return runCatching {
            val stats = backend.getStatistics(tunnel)
            stats.totalRx() to stats.totalTx()
        }.getOrNull()
    }

    private fun buildConfig(
        server: VpnControlClient.Server,
        privateKey: String,
        clientIp: String,
        adguardDns: Boolean,
        routing: VpnRoutingPolicy
    ): String {
        // Every key read here comes from server.protocolConfig. A missing, null or blank required
        // value aborts connect with AWG_CONFIG_MISSING_ plus the key name before anything is set
        // UP. Address always gets a /32 prefix, and AllowedIPs sends all IPv4 traffic to the
        // single peer.
        val awg = server.protocolConfig
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $clientIp/32")
            appendLine("DNS = ${if (adguardDns) ADGUARD_DNS else DEFAULT_DNS}")
            appendLine("Jc = ${required(awg, "Jc")}")
            appendLine("Jmin = ${required(awg, "Jmin")}")
            appendLine("Jmax = ${required(awg, "Jmax")}")
            appendLine("S1 = ${required(awg, "S1")}")
            appendLine("S2 = ${required(awg, "S2")}")
            appendLine("S3 = ${required(awg, "S3")}")
            appendLine("S4 = ${required(awg, "S4")}")
            appendLine("H1 = ${required(awg, "H1")}")
            appendLine("H2 = ${required(awg, "H2")}")
            appendLine("H3 = ${required(awg, "H3")}")
            appendLine("H4 = ${required(awg, "H4")}")
            appendLine("I1 = ${required(awg, "I1")}")
            appendLine("I2 = ${optional(awg, "I2")}")
            appendLine("I3 = ${optional(awg, "I3")}")
            appendLine("I4 = ${optional(awg, "I4")}")
            appendLine("I5 = ${optional(awg, "I5")}")
            appendLine("HeaderProtectionKey = ${required(awg, "HeaderProtectionKey")}")
            appendLine("ContentPaddingAddition = ${required(awg, "ContentPaddingAddition")}")
            appendLine("RekeyAfterTime = ${required(awg, "RekeyAfterTime")}")
            appendLine("RekeyTimeout = ${required(awg, "RekeyTimeout")}")
            appendLine("RejectAfterTime = ${required(awg, "RejectAfterTime")}")
            appendLine("KeepaliveTimeout = ${required(awg, "KeepaliveTimeout")}")
            appendLine("MaxHandshakeAttempts = ${required(awg, "MaxHandshakeAttempts")}")
            // Inserts the routing policy's per-app lines inside the Interface section, before the
            // blank line that opens the Peer section.
            append(routing.awgApplications())
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${server.publicKey}")
            appendLine("AllowedIPs = 0.0.0.0/0")
            appendLine("Endpoint = ${server.endpoint}")
            appendLine("PersistentKeepalive = 25")
        }
    }

    private fun required(json: JSONObject, key: String): String {
        check(json.has(key) && !json.isNull(key)) { "AWG_CONFIG_MISSING_$key" }
        // JSONObject.get(...).toString() turns numbers into text, so a JSON value of 4 becomes
        // "4".
        val value = json.get(key).toString()
        check(value.isNotBlank()) { "AWG_CONFIG_MISSING_$key" }
        return value
    }

    private fun optional(json: JSONObject, key: String): String =
        if (!json.has(key) || json.isNull(key)) "" else json.get(key).toString()

    private fun verifyInternetThroughTunnel() {
        val connection = URL("https://www.gstatic.com/generate_204").openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECTIVITY_TIMEOUT_MS
        connection.readTimeout = CONNECTIVITY_TIMEOUT_MS
        // Redirects are not followed, so any 2xx or 3xx status passes the check below; a timeout
        // or I/O error propagates and connect treats it as a failed check.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        try {
            val code = connection.responseCode
            check(code in 200..399) { "AWG_CONNECTIVITY_CHECK_$code" }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val ADGUARD_DNS = "94.140.14.14"
        private const val DEFAULT_DNS = "1.1.1.1"
        private const val HANDSHAKE_WAIT_SECONDS = 15
        private const val SERVICE_TEARDOWN_SETTLE_MS = 600L
        private const val STABILITY_RECHECK_DELAY_MS = 2_000L
        private const val CONNECTIVITY_TIMEOUT_MS = 7_000

        @Volatile
        private var instance: AwgTunnelController? = null

        fun getInstance(context: Context): AwgTunnelController =
            instance ?: synchronized(this) {
                instance ?: AwgTunnelController(context.applicationContext).also { instance = it }
            }
    }
}
