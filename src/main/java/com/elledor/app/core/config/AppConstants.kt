/*
 * Holds shared millisecond timings for taps, holds, startup and heartbeat, plus the update banner,
 * download timeouts and the version manifest location.
 */
package com.elledor.app.core.config

object AppConstants {
    const val HOME_TAP_THRESHOLD_MS = 150L
    const val VPN_HOLD_DURATION_MS = 1_500L
    const val LOGO_EASTER_EGG_DURATION_MS = 10_000L
    const val STARTUP_VISUAL_TARGET_MS = 3_000L
    const val BACKEND_HEARTBEAT_FOREGROUND_MS = 45_000L

    const val UPDATE_BANNER_LIFETIME_MS = 5_000L
    const val UPDATE_COMPLETE_HOLD_MS = 500L
    /**
     * These three timeouts are Int literals, unlike the Long values above.
     */
    const val UPDATE_CONNECT_TIMEOUT_MS = 10_000
    const val UPDATE_READ_TIMEOUT_MS = 10_000
    const val UPDATE_DOWNLOAD_TIMEOUT_MS = 60_000
    const val VERSION_JSON_URL = "https://vpn-service.example/Android/version.json"
}
