// Stand-in for the Xray core engine (the native Xray-core library an Android client embeds),
// which no registry here serves. It checks the client configuration it is handed and keeps it as
// its running state; it opens no connections and carries no traffic, so its counters stay at 0.
package xray.core

import org.json.JSONObject

object XrayCore {
    private val UUID_FORM = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    @Volatile
    var isRunning: Boolean = false
        private set

    /** The configuration of the last successful start. */
    @Volatile
    var lastConfig: String? = null
        private set

    @Volatile
    var rxBytes: Long = 0L
        private set

    @Volatile
    var txBytes: Long = 0L
        private set

    /** Throws IllegalArgumentException with the reason when the configuration is not usable. */
    @Synchronized
    fun start(configJson: String, tunFd: Int) {
        require(tunFd >= 0) { "XRAY_CORE_TUN_INVALID" }
        val config = requireNotNull(runCatching { JSONObject(configJson) }.getOrNull()) { "XRAY_CORE_CONFIG_NOT_JSON" }
        val outbounds = config.optJSONArray("outbounds")
        val vless = requireNotNull(
            (0 until (outbounds?.length() ?: 0))
                .mapNotNull { outbounds?.optJSONObject(it) }
                .firstOrNull { it.optString("protocol") == "vless" },
        ) { "XRAY_CORE_NO_VLESS_OUTBOUND" }
        val server = requireNotNull(
            vless.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0),
        ) { "XRAY_CORE_NO_SERVER" }
        require(server.optString("address").isNotBlank()) { "XRAY_CORE_NO_ADDRESS" }
        require(server.optInt("port", 0) in 1..65_535) { "XRAY_CORE_BAD_PORT" }
        val id = server.optJSONArray("users")?.optJSONObject(0)?.optString("id").orEmpty()
        require(UUID_FORM.matches(id)) { "XRAY_CORE_BAD_UUID" }
        val stream = vless.optJSONObject("streamSettings")
        require(stream?.optString("security") == "reality") { "XRAY_CORE_NOT_REALITY" }
        val reality = requireNotNull(stream?.optJSONObject("realitySettings")) { "XRAY_CORE_NO_REALITY_SETTINGS" }
        require(reality.optString("serverName").isNotBlank()) { "XRAY_CORE_NO_SERVER_NAME" }
        require(reality.optString("publicKey").isNotBlank()) { "XRAY_CORE_NO_PUBLIC_KEY" }
        lastConfig = configJson
        rxBytes = 0L
        txBytes = 0L
        isRunning = true
    }

    @Synchronized
    fun stop() {
        isRunning = false
    }
}
