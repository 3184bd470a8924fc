/*
 * Keeps a cached server list usable for quick VPN connects and runs a background key sync that can
 * revoke access. Server lookups and snapshots read the cached registry and keep only entries whose
 * stored AWG key or Xray record passes a readiness check. When the sync reports a denial, deny
 * wipes the stored credentials and, under the lifecycle mutex, stops both tunnels before showing
 * an error notification.
 */
package com.elledor.app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.elledor.app.diagnostics.DiagnosticSessionManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.crypto.Key

object VpnFastConnect {
    internal val epoch = VpnConnectEpoch()
    val lifecycleMutex: Mutex = VpnConnectionLifecycle.mutex
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later syncs can still
     * launch.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds only the most recent sync; each background call cancels it and replaces it.
     */
    private var syncJob: Job? = null

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("vpn_fast_connect_registry", Context.MODE_PRIVATE)

    fun save(c: Context, token: String, servers: List<VpnControlClient.Server>) {
        VpnCachedRegistry.save(c, token, servers)
    }

    /**
     * Returns the first cached entry with this code whose credentials are ready, or null. For XRAY
     * readiness depends only on the code; for any other protocol the AWG check also compares this
     * entry's revision and keys.
     */
    fun server(
        c: Context,
        token: String,
        code: String,
        protocol: String = "AWG",
    ): VpnControlClient.Server? =
        VpnCachedRegistry.read(c, token).find { candidate ->
            candidate.code == code && if (protocol == "XRAY") xrayReady(c, code) else awgReady(c, candidate)
        }

    fun snapshot(c: Context, token: String): String =
        VpnCachedRegistry.snapshot(VpnCachedRegistry.read(c, token), { awgReady(c, it) }, { xrayReady(c, it) }).toString()


    /**
     * Fails if the stored key is unregistered, has blank fields, or was issued for a different
     * registry revision than the cached entry.
     */
    private fun awgReady(c: Context, candidate: VpnControlClient.Server): Boolean = runCatching {
        val key = VpnKeyStore(c).get(candidate.code) ?: return false
        if (!key.registered || key.clientIp.isNullOrBlank() || key.publicKey.isBlank() ||
            key.registryRevision != candidate.registryRevision || candidate.endpoint.isBlank()
        ) return false
        // Key.fromBase64 throws on a malformed key, and runCatching turns that into false.
        Key.fromBase64(key.privateKey); Key.fromBase64(candidate.publicKey)
        true
    }.getOrDefault(false)

    private fun xrayReady(c: Context, code: String): Boolean = runCatching {
        val record = VpnXrayStore(c).get(code) ?: return false
        if (!record.ready || record.address.isBlank() || record.port !in 1..65535 || record.publicKey.isBlank() || record.serverName.isBlank()) return false
        // A malformed uuid throws here, so the record counts as not ready.
        UUID.fromString(record.uuid)
        true
    }.getOrDefault(false)

    fun clear(c: Context) {
        prefs(c).edit().clear().apply()
        VpnKeyStore(c).deleteAll()
        VpnXrayStore(c).deleteAll()
        c.getSharedPreferences("vpn_freedom_notification_target", Context.MODE_PRIVATE).edit().clear().apply()
    }

    suspend fun deny(c: Context, reason: String) {
        // NonCancellable lets the wipe and tunnel teardown finish even if the calling sync job is
        // cancelled by a newer background call.
        withContext(NonCancellable) {
            epoch.revoke(); clear(c)
            lifecycleMutex.withLock {
                val awg = AwgTunnelController.getInstance(c)
                val xray = XrayTunnelController(c)
                // The Xray tunnel is torn down even if the AWG disconnect fails.
                try { if (awg.isUp()) awg.disconnect() } finally { xray.disconnect(true) }
                VpnNotificationController.state(c, "ERROR", null, null, reason)
            }
        }
    }

    /**
     * Writes a failed key sync to the diagnostic log, as background does for its own failures.
     */
    fun recordFailure(c: Context, token: String, error: Throwable) {
        // Logs only the exception's type and message.
        DiagnosticSessionManager.event("VPN_KEY_SYNC_FAILED", "type=${error.javaClass.simpleName} message=${error.message}")
    }

    fun background(context: Context, token: String, id: Long, onDenied: (String) -> Unit) {
        val appContext = context.applicationContext
        // Cancelling first means at most one sync launched here is active at a time.
        syncJob?.cancel(); syncJob = scope.launch {
            val started = SystemClock.elapsedRealtime()
            DiagnosticSessionManager.event("FAST_SYNC_START", "generation=$id")
            try {
                val result = VpnBackgroundSync(
                    { VpnControlClient().bootstrap(token) },
                    { epoch.current(id) && epoch.session == token },
                    { },
                    { reason -> deny(appContext, reason); onDenied(reason) } ).run()
                DiagnosticSessionManager.event("FAST_SYNC_RESULT", "result=$result elapsedMs=${SystemClock.elapsedRealtime() - started}")
            } catch (e: CancellationException) { throw e } catch (e: Exception) { DiagnosticSessionManager.event("FAST_SYNC_FAILED", "type=${e.javaClass.simpleName}") }
        }
    }
}
