/*
 * Caches VPN servers in SharedPreferences, tagged with a SHA-256 hash of the token so that entries
 * saved under another token read back as empty. read merges this registry with the
 * notification-target store. remember and retain rebuild this registry from that merged view, and
 * retain also passes its result on to VpnNotificationStore. snapshot turns candidate servers and
 * caller-supplied readiness checks into a JSON status report.
 */
package com.elledor.app.vpn

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object VpnCachedRegistry {
    private const val PREFS = "vpn_fast_connect_registry"

    // Stored servers are tied to a SHA-256 hex digest of the token, not the token itself.
    private fun owner(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun retain(context: Context, token: String, codes: Set<String>) {
        // Both stores are read, then filtered to the given codes, and the first entry for each
        // code wins. For example, codes {"a"} with rows a1, b, a2 keeps only a1.
        val retained = read(context, token).filter { it.code in codes }.distinctBy { it.code }
        save(context, token, retained)
        VpnNotificationStore.rememberServers(context, token, retained)
        VpnNotificationStore.forgetRemovedTarget(context, codes)
    }

    // Merges servers from this registry and the notification target store, when owned by the token.
    fun read(context: Context, token: String): List<VpnControlClient.Server> {
        // A blank token returns nothing without hashing.
        if (token.isBlank()) return emptyList()
        val hash = owner(token)
        return listOf(
            Triple(PREFS, "owner", "servers"),
            Triple(
                "vpn_freedom_notification_target",
                "reset_servers_owner_v1",
                "reset_servers_v1",
            ),
        ).flatMap { (prefs, ownerKey, serversKey) ->
            runCatching {
                val store = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                // A store owned by another token, or by none, adds no servers rather than raising
                // an error.
                if (store.getString(ownerKey, null) != hash) {
                    emptyList()
                } else {
                    // A missing key parses as an empty array. A malformed array is caught by the
                    // outer runCatching, which empties only that store.
                    val rows = JSONArray(store.getString(serversKey, "[]"))
                    (0 until rows.length()).mapNotNull {
                        // Each row is parsed on its own, so one bad or blank-coded row is dropped
                        // while the rest still load.
                        runCatching {
                            VpnControlClient.Server.fromJson(rows.getJSONObject(it))
                        }.getOrNull()?.takeIf { it.code.isNotBlank() }
                    }
                }
            }.getOrDefault(emptyList())
        }
    }

    @Synchronized
    fun remember(context: Context, token: String, server: VpnControlClient.Server) {
        if (token.isBlank()) return
        // Removing the old entry and appending the new one replaces the server by code and moves
        // it to the end, so the most recently remembered server is last.
        val current = read(context, token).distinctBy { it.code }.toMutableList()
        current.removeAll { it.code == server.code }
        current += server
        save(context, token, current)
    }

    /**
     * Owner hash and full server list are written in one edit, replacing whatever was there; apply
     * writes to disk asynchronously.
     */
    internal fun save(context: Context, token: String, servers: List<VpnControlClient.Server>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("owner", owner(token))
            .putString("servers", JSONArray().also { rows ->
                servers.forEach { rows.put(it.toJson()) }
            }.toString())
            .apply()
    }


    fun snapshot(
        candidates: List<VpnControlClient.Server>,
        awgReady: (VpnControlClient.Server) -> Boolean,
        xrayReady: (String) -> Boolean,
    ): JSONObject {
        val servers = JSONArray()
        var usable = false
        candidates.groupBy { it.code }.values.forEach { group ->
            val server = group.firstOrNull(awgReady) ?: group.first()
            val awg = awgReady(server)
            val xray = xrayReady(server.code)
            // available becomes true if any chosen server has either credential ready; with no
            // candidates it stays false.
            usable = usable || awg || xray
            val credentialState = { ready: Boolean -> if (ready) "READY" else "MISSING" }
            servers.put(
                JSONObject()
                    .put("code", server.code)
                    .put("name", server.name)
                    .put("country", server.country)
                    .put("ip_address", server.ipAddress)
                    .put("endpoint", server.endpoint)
                    .put("server_public_key", server.publicKey)
                    .put("protocol", server.protocol)
                    .put("protocol_version", server.protocolVersion)
                    .put("registry_revision", server.registryRevision)
                    .put("status", "cached")
                    .put("load", JSONObject().put("state", "UNKNOWN"))
                    .put(
                        "credentials",
                        JSONObject()
                            .put("awg", JSONObject().put("state", credentialState(awg)))
                            .put("xray", JSONObject().put("state", credentialState(xray))),
                    ),
            )
        }
        return JSONObject().put("available", usable).put("servers", servers)
    }

}
