package com.elledor.app.vpn

/**
 * Checks with the control API, after a connect served from the cache, that the session may still
 * use the VPN.
 */
class VpnBackgroundSync(
    private val fetch: suspend () -> VpnControlClient.Bootstrap,
    private val isCurrent: () -> Boolean,
    private val onAllowed: suspend () -> Unit,
    private val onDenied: suspend (String) -> Unit,
) {
    enum class Outcome { ALLOWED, DENIED, STALE }

    /**
     * A result for an attempt that is no longer current is dropped as STALE with no callback.
     * Failures other than a refusal (VpnSyncDecision.denied) propagate, cancellation included.
     */
    suspend fun run(): Outcome {
        val bootstrap = try {
            fetch()
        } catch (error: Exception) {
            if (!VpnSyncDecision.denied(error)) throw error
            if (!isCurrent()) return Outcome.STALE
            onDenied((error as VpnControlClient.ApiException).detail)
            return Outcome.DENIED
        }
        if (!isCurrent()) return Outcome.STALE
        return when (bootstrap.keyAction) {
            "SYNC" -> { onAllowed(); Outcome.ALLOWED }
            "NONE", "DELETE_ALL" -> { onDenied(bootstrap.reason ?: "VPN_NOT_ALLOWED"); Outcome.DENIED }
            else -> error("UNKNOWN_KEY_ACTION_${bootstrap.keyAction}")
        }
    }
}
