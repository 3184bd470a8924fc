/*
 * Brings the locally stored VPN credentials into line with the control server's bootstrap answer,
 * and lets only one sync run at a time across every instance. syncInternal fetches the bootstrap
 * and then walks the chosen servers. For each one it reuses or creates an AWG key record,
 * registers the peer when that record is stale, and registers Xray credentials when the server
 * config enables Xray, reporting progress through onProgress. After each network step it checks
 * that the session and authorization version captured at entry still hold, and cancels if they do
 * not.
 */
package com.elledor.app.vpn

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class VpnKeySyncManager(
    context: Context,
    private val api: VpnControlClient = VpnControlClient(),
    private val xrayApi: XrayControlClient = XrayControlClient(),
) {
    private val appContext = context.applicationContext
    private val keyStore = VpnKeyStore(appContext)
    private val xrayStore = VpnXrayStore(appContext)

    /**
     * Summary of one sync; the counters are only filled for SYNC, and servers holds the filtered
     * targets rather than the full bootstrap list.
     */
    data class Result(
        val action: String,
        val reason: String? = null,
        val created: Int = 0,
        val reused: Int = 0,
        val registered: Int = 0,
        val xrayReady: Int = 0,
        val servers: List<VpnControlClient.Server> = emptyList(),
    ) {
        /**
         * The page's vf:vpnkeysync detail; a null reason is dropped by JSONObject.put.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("action", action)
            .put("reason", reason)
            .put("created", created)
            .put("reused", reused)
            .put("registered", registered)
            .put("xrayReady", xrayReady)
            .put("servers", JSONArray().also { rows -> servers.forEach { rows.put(it.toJson()) } })
    }

    /**
     * A Start event is followed by either Failed or Success for the same protocol and server;
     * protocol here is lowercase "awg" or "xray".
     */
    sealed class ProvisioningEvent(
        val protocol: String,
        val serverCode: String,
        val serverName: String,
    ) {
        class Start(protocol: String, serverCode: String, serverName: String) : ProvisioningEvent(protocol, serverCode, serverName)
        class Success(protocol: String, serverCode: String, serverName: String) : ProvisioningEvent(protocol, serverCode, serverName)
        class Failed(protocol: String, serverCode: String, serverName: String, val reason: String) : ProvisioningEvent(protocol, serverCode, serverName)
    }

    /**
     * Covers every server and both protocols; repairServerCode forces re-registration of that
     * server's AWG peer even if its cached record looks current.
     */
    suspend fun sync(
        sessionToken: String,
        repairServerCode: String? = null,
        onProgress: ((ProvisioningEvent) -> Unit)? = null,
    ): Result = syncInternal(sessionToken, repairServerCode, onProgress, targetCode = null, targetProtocol = null)

    /**
     * Targets one server and one protocol with no progress callback; any protocol other than AWG
     * or XRAY fails require with IllegalArgumentException.
     */
    suspend fun syncServer(
        sessionToken: String,
        code: String,
        protocol: String,
        repair: Boolean = false,
    ): Result {
        require(protocol in setOf("AWG", "XRAY"))
        return syncInternal(sessionToken, if (repair) code else null, null, targetCode = code, targetProtocol = protocol)
    }

    private suspend fun syncInternal(
        sessionToken: String,
        repairServerCode: String?,
        onProgress: ((ProvisioningEvent) -> Unit)?,
        targetCode: String?,
        targetProtocol: String?,
    ): Result { return mutex.withLock {
        // A blank token fails before any network call.
        require(sessionToken.isNotBlank()) { "SESSION_REQUIRED" }
        // A token that differs from the live session cancels instead of failing.
        if (sessionToken != VpnFastConnect.epoch.session) throw CancellationException("SESSION_CHANGED")
        // Captured after the equality check so assertCurrent compares against the state at entry.
        val capturedSession = VpnFastConnect.epoch.session
        val capturedVersion = VpnFastConnect.epoch.authorizationVersion
        // Aborts once the session or its authorization version changed during the sync.
        fun assertCurrent() {
            if (capturedSession != VpnFastConnect.epoch.session || capturedVersion != VpnFastConnect.epoch.authorizationVersion) {
                throw CancellationException("SESSION_CHANGED")
            }
        }
        val response = try {
            api.bootstrap(sessionToken)
        } catch (error: Exception) {
            // A session change takes priority over the bootstrap error; a denial then marks fast
            // connect denied with the exception's detail before rethrowing.
            assertCurrent()
            if (VpnSyncDecision.denied(error)) VpnFastConnect.deny(appContext, (error as VpnControlClient.ApiException).detail)
            throw error
        }
        assertCurrent()
        when (response.keyAction) {
            "SYNC" -> {
                var created = 0
                var reused = 0
                var registered = 0
                var xrayReady = 0
                // With no targetCode all servers are kept; a code that matches nothing yields a
                // SYNC result with all counters at zero.
                val targets = response.servers.filter { targetCode == null || it.code == targetCode }
                // A server counts as AWG unless the target is XRAY-only, when its protocol
                // contains "amnezia" or "awg" in any case, or when it has a nonblank publicKey.
                // For example, protocol "Xray" with a public key still takes the AWG path.
                targets.forEach { server ->
                    val isAwg = targetProtocol != "XRAY" && (server.protocol.lowercase().let { it.contains("amnezia") || it.contains("awg") } || server.publicKey.isNotBlank())
                    if (isAwg) {
                        val existing = keyStore.get(server.code)
                        val record = existing ?: keyStore.getOrCreate(server.code)
                        // created counts records that getOrCreate had to make; reused counts
                        // records already stored.
                        if (existing != null) reused += 1 else created += 1
                        val cachedIp = record.clientIp
                        // Registration is needed for the repair target, an unregistered record, a
                        // missing client IP, or a revision change; for example, stored revision 3
                        // against server revision 4 triggers it.
                        val needsRegistration =
                            server.code == repairServerCode ||
                                !record.registered ||
                                cachedIp.isNullOrBlank() ||
                                record.registryRevision != server.registryRevision
                        if (needsRegistration) {
                            onProgress?.invoke(ProvisioningEvent.Start("awg", server.code, server.name))
                            try {
                                val peer = api.registerPeer(sessionToken, server.code, record.publicKey)
                                assertCurrent()
                                // The peer must be enabled and must echo this device's public key
                                // before the record is saved as registered.
                                check(peer.enabled) { "PEER_NOT_ENABLED_${server.code}" }
                                check(peer.publicKey == record.publicKey) { "PEER_KEY_MISMATCH_${server.code}" }
                                keyStore.put(record.copy(clientIp = peer.clientIp, registered = true, registryRevision = server.registryRevision))
                            } catch (error: Throwable) {
                                // Rethrowing aborts the remaining servers, and the counts gathered
                                // so far are never returned.
                                onProgress?.invoke(ProvisioningEvent.Failed("awg", server.code, server.name, error.message ?: "AWG_REGISTER_FAILED"))
                                throw error
                            }
                            registered += 1
                            onProgress?.invoke(ProvisioningEvent.Success("awg", server.code, server.name))
                        }
                    }
                    assertCurrent()
                    // Only AWG servers are remembered here; Xray servers are remembered after
                    // their credential is stored.
                    if (isAwg) VpnCachedRegistry.remember(appContext, sessionToken, server)
                    val xray = server.protocolConfig.optJSONObject("xray")
                    if (targetProtocol != "AWG" && xray != null && xray.optBoolean("enabled", false)) {
                        val existingXray = xrayStore.get(server.code)
                        // needsXray only gates the progress events; register is called for every
                        // enabled Xray server.
                        val needsXray = existingXray == null || !existingXray.ready
                        if (needsXray) onProgress?.invoke(ProvisioningEvent.Start("xray", server.code, server.name))
                        try {
                            val credential = xrayApi.register(sessionToken, server.code, false)
                            assertCurrent()
                            check(credential.state == "READY") { "XRAY_NOT_READY_${server.code}" }
                            xrayStore.put(credential.toStoreRecord())
                            // For an XRAY-only sync, the cached registry entry is preferred if its
                            // revision matches the stored AWG record; otherwise the bootstrap
                            // server is remembered.
                            val freshServer = if (targetProtocol == "XRAY") VpnCachedRegistry.read(appContext, sessionToken).firstOrNull {
                                it.code == server.code && it.registryRevision == keyStore.get(server.code)?.registryRevision
                            } else null
                            VpnCachedRegistry.remember(appContext, sessionToken, freshServer ?: server)
                        } catch (error: Throwable) {
                            if (needsXray) onProgress?.invoke(ProvisioningEvent.Failed("xray", server.code, server.name, error.message ?: "XRAY_REGISTER_FAILED"))
                            throw error
                        }
                        xrayReady += 1
                        if (needsXray) onProgress?.invoke(ProvisioningEvent.Success("xray", server.code, server.name))
                    }
                }
                assertCurrent()
                // Only full syncs replace the notification and fast-connect server lists, so a
                // targeted sync never overwrites them with a partial list.
                if (targetCode == null) {
                    VpnNotificationStore.rememberServers(appContext, sessionToken, response.servers)
                    VpnFastConnect.save(appContext, sessionToken, response.servers)
                }
                return Result("SYNC", created = created, reused = reused, registered = registered, xrayReady = xrayReady, servers = targets)
            }
            "NONE" -> {
                // NONE denies fast connect but leaves stored keys in place.
                VpnFastConnect.deny(appContext, response.reason ?: "VPN_NOT_ALLOWED")
                return Result("NONE", response.reason)
            }
            "DELETE_ALL" -> {
                VpnFastConnect.deny(appContext, response.reason ?: "VPN_NOT_ALLOWED")
                // DELETE_ALL denies fast connect first and then wipes both the AWG and Xray
                // stores.
                keyStore.deleteAll()
                xrayStore.deleteAll()
                return Result("DELETE_ALL", response.reason)
            }
            else -> error("UNKNOWN_KEY_ACTION_${response.keyAction}")
        }
    } }

    /**
     * Read-only lookups that do not take the mutex, so they may see a sync partway through.
     */
    fun record(serverCode: String): VpnKeyStore.Record? = keyStore.get(serverCode)
    fun xrayRecord(serverCode: String): VpnXrayStore.Record? = xrayStore.get(serverCode)

    companion object {
        // Kept in the companion object so every instance shares it; withLock suspends waiting
        // callers rather than blocking threads.
        private val mutex = Mutex()
    }
}
