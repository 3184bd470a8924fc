package com.elledor.app.vpn

object VpnSyncDecision {
    /**
     * True when the control API refused the session: an ApiException with status 401 or 403.
     */
    fun denied(error: Throwable): Boolean =
        error is VpnControlClient.ApiException && (error.status == 401 || error.status == 403)
}
