package com.elledor.app.vpn

import android.content.Context
import org.json.JSONObject

/**
 * The Xray (VLESS-REALITY) credential per server, stored as one JSON entry per server code.
 */
class VpnXrayStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("vpn_xray_credentials", Context.MODE_PRIVATE)

    data class Record(
        val serverCode: String,
        val uuid: String,
        val address: String,
        val port: Int,
        val flow: String,
        val network: String,
        val security: String,
        val serverName: String,
        val fingerprint: String,
        val publicKey: String,
        val shortId: String,
        val spiderX: String,
        val ready: Boolean,
    )

    fun get(serverCode: String): Record? {
        val json = JSONObject(prefs.getString(serverCode, null) ?: return null)
        return Record(
            serverCode = serverCode,
            uuid = json.getString("uuid"),
            address = json.getString("address"),
            port = json.getInt("port"),
            flow = json.getString("flow"),
            network = json.getString("network"),
            security = json.getString("security"),
            serverName = json.getString("server_name"),
            fingerprint = json.getString("fingerprint"),
            publicKey = json.getString("public_key"),
            shortId = json.getString("short_id"),
            spiderX = json.getString("spider_x"),
            ready = json.getBoolean("ready"),
        )
    }

    fun put(record: Record) {
        val json = JSONObject()
            .put("uuid", record.uuid)
            .put("address", record.address)
            .put("port", record.port)
            .put("flow", record.flow)
            .put("network", record.network)
            .put("security", record.security)
            .put("server_name", record.serverName)
            .put("fingerprint", record.fingerprint)
            .put("public_key", record.publicKey)
            .put("short_id", record.shortId)
            .put("spider_x", record.spiderX)
            .put("ready", record.ready)
        prefs.edit().putString(record.serverCode, json.toString()).apply()
    }

    fun deleteAll() {
        prefs.edit().clear().apply()
    }
}
