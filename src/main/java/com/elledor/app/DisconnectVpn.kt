/*
 * Stops whichever tunnel is up while holding the lifecycle mutex, reporting DISCONNECTING and then
 * DISCONNECTED or ERROR, each tagged with the server code read before teardown.
 */
package com.elledor.app

import com.elledor.app.vpn.VpnFastConnect
import kotlinx.coroutines.sync.withLock

internal suspend fun MainActivity.disconnectVpn() {
    VpnFastConnect.epoch.invalidate()
    pendingVpnConnect = null
    vpnLifecycleMutex.withLock {
        diagnosticLogger.event("VPN_DISCONNECT_REQUEST")
        // Cleared again inside the lock because it may have been set while this call waited for
        // the mutex.
        pendingVpnConnect = null
        val serverCode = when {
            // AWG is checked first, and an exception from its isUp counts as down.
            runCatching { awgTunnel.isUp() }.getOrDefault(false) -> awgTunnel.serverCode()
            xrayTunnel.isUp() -> xrayTunnel.serverCode()
            else -> null
        }
        sendVpnState("DISCONNECTING", serverCode)
        val awgWasUp = runCatching { awgTunnel.isUp() }.getOrDefault(false)
        runCatching {
            if (awgWasUp) awgTunnel.disconnect()
            // The Xray tunnel is disconnected whether or not AWG was up.
            xrayTunnel.disconnect(true)
        }.onSuccess {
            diagnosticLogger.event("VPN_DISCONNECTED")
            connectInFlight = false
            sendVpnState("DISCONNECTED", serverCode)
        }.onFailure { error ->
            diagnosticLogger.event("VPN_DISCONNECT_ERROR", error.message)
            connectInFlight = false
            sendVpnState(
                "ERROR",
                serverCode,
                error.message ?: "VPN_DISCONNECT_FAILED",
            )
        }
    }
}
