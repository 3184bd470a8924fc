/*
 * Connects the VPN for one request by trying a cached server config first and falling back to a
 * full key sync when the cache path yields nothing. Each attempt stores a new fast-connect epoch
 * and the settings generation on the activity. After every suspension it checks both are still
 * current, so a superseded attempt returns without touching UI state. The connectInFlight flag
 * blocks duplicate requests and is cleared on errors or when the recorded attempt has gone stale.
 * After a cache hit, a background check may later report an error and a DELETE_ALL sync event.
 */
package com.elledor.app

import android.os.SystemClock
import com.elledor.app.vpn.VpnConnectionLifecycle
import com.elledor.app.vpn.VpnFastConnect
import com.elledor.app.vpn.VpnSyncDecision
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.runVpnConnect(
    settingsGeneration: Long,
    serverCode: String,
    engine: MainActivity.TunnelEngine,
    sessionToken: String,
    adguardDns: Boolean,
    excludedAppsJson: String,
) {
    if (!VpnConnectionLifecycle.current(settingsGeneration)) return@runVpnConnect
    // Captured before any preparation so startedAt reflects the request time rather than when the
    // tunnel was ready.
    val clickElapsedRealtimeMs = SystemClock.elapsedRealtime()
    diagnosticLogger.event("VPN_CONNECT_REQUEST", "server=$serverCode engine=$engine elapsedRealtimeMs=$clickElapsedRealtimeMs")
    // An attempt from outdated settings or an older epoch no longer blocks a new one.
    if (!VpnConnectionLifecycle.current(connectSettingsGeneration) || !VpnFastConnect.epoch.current(connectGeneration)) {
        connectInFlight = false
    }
    // A still-current attempt is running, so this request is dropped.
    if (connectInFlight) return@runVpnConnect
    VpnFastConnect.epoch.bind(sessionToken)
    // The returned epoch is stored as connectGeneration and compared through epoch.current after
    // each suspension below.
    val fastGeneration = VpnFastConnect.epoch.invalidate()
    connectGeneration = fastGeneration
    connectSettingsGeneration = settingsGeneration
    connectInFlight = true
    try {
        val routing = withContext(Dispatchers.IO) {
            parseRoutingPolicy(excludedAppsJson)
        }
        // Routing was parsed on the IO dispatcher, so settings or epoch may have changed during
        // the switch.
        if (!VpnConnectionLifecycle.current(settingsGeneration) || !VpnFastConnect.epoch.current(fastGeneration)) return@runVpnConnect
        // Any failure in the cache path, including the thrown CACHE_MISSING, becomes null and
        // selects the sync fallback.
        val fastPrepared = runCatching {
            val server = VpnFastConnect.server(
                this@runVpnConnect,
                sessionToken,
                serverCode,
                engine.name,
            ) ?: error("CACHE_MISSING")
            prepareLocal(server, adguardDns, engine, routing)
        }.getOrNull()
        val prepared = if (fastPrepared != null) {
            diagnosticLogger.event("FAST_CACHE_HIT", "generation=$fastGeneration")
            // Only the cache path sets retryToken; the sync path keeps whatever prepareLocal
            // returned.
            fastPrepared.copy(
                generation = fastGeneration,
                settingsGeneration = settingsGeneration,
                startedAt = clickElapsedRealtimeMs,
                retryToken = sessionToken,
            )
        } else {
            sendVpnState("CHECKING", serverCode)
            diagnosticLogger.event("VPN_PROVISION_FALLBACK", "reason=cache_missing_or_invalid")
            sendVpnSyncEvent(JSONObject().put("type", "started"))
            val sync = vpnKeySync.sync(sessionToken) { event -> sendProvisioningEvent(event) }
            if (!VpnConnectionLifecycle.current(settingsGeneration)) return@runVpnConnect
            // A newer attempt owns the flag now: a SYNC result is left to it, while a non-SYNC
            // result still clears the flag and shows the error.
            if (!VpnFastConnect.epoch.current(fastGeneration)) {
                if (sync.action != "SYNC") {
                    connectInFlight = false
                    sendVpnState("ERROR", serverCode, sync.reason ?: "VPN_NOT_ALLOWED")
                }
                return@runVpnConnect
            }
            // Errors thrown here and below land in the generic catch, which reports them as ERROR.
            if (sync.action != "SYNC") error(sync.reason ?: "VPN_NOT_ALLOWED")
            val server = sync.servers.firstOrNull { it.code == serverCode }
                ?: error("VPN_SERVER_NOT_AVAILABLE")
            sendVpnSyncEvent(JSONObject().put("type", "completed"))
            prepareLocal(server, adguardDns, engine, routing).copy(
                generation = fastGeneration,
                settingsGeneration = settingsGeneration,
                startedAt = clickElapsedRealtimeMs,
            )
        }
        requestPreparedTunnel(prepared)
        if (fastPrepared != null) {
            // Tunnel was started from cache; a background check may still reject it.
            VpnFastConnect.background(applicationContext, sessionToken, fastGeneration) { message ->
                if (isDestroyed) return@background
                // Runs only after a cached start was rejected; skipped once the activity is
                // destroyed.
                pendingVpnConnect = null
                connectInFlight = false
                sendVpnState("ERROR", serverCode, message)
                sendVpnSyncEvent(
                    JSONObject()
                        .put("type", "completed")
                        .put("action", "DELETE_ALL")
                        .put("reason", message),
                )
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a connect failure.
        throw cancelled
    } catch (error: Exception) {
        if (!VpnConnectionLifecycle.current(settingsGeneration)) return@runVpnConnect
        if (!VpnFastConnect.epoch.current(fastGeneration)) {
            // A stale attempt still reports its error when the bound session is unchanged and
            // VpnSyncDecision classifies the error as a denial.
            if (VpnFastConnect.epoch.session != sessionToken || !VpnSyncDecision.denied(error)) {
                return@runVpnConnect
            }
        }
        connectInFlight = false
        sendVpnSyncEvent(JSONObject().put("type", "error").put("message", error.message ?: "VPN_KEY_SYNC_FAILED"))
        sendVpnState("ERROR", serverCode, error.message ?: "VPN_PREPARE_FAILED")
    }
}
