package com.elledor.app

import com.elledor.app.vpn.VpnFastConnect

/**
 * Runs without vpnLifecycleMutex and disconnects no tunnel; it only resets state.
 */
internal suspend fun MainActivity.endVpnSession() {
    // Bind an empty epoch before reporting the session end.
    VpnFastConnect.epoch.bind("")
    VpnFastConnect.deny(applicationContext, "SESSION_ENDED")
    pendingVpnConnect = null
    connectInFlight = false
    sendVpnState("DISCONNECTED")
}
