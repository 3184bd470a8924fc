package com.elledor.app.vpn

import android.content.Context
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

/**
 * The device's AWG key per server, stored as one JSON entry per server code.
 */
class VpnKeyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vpn_awg_keys", Context.MODE_PRIVATE)

    /**
     * Keys are base64. clientIp stays null until the server has registered the public key.
     */
    data class Record(
        val serverCode: String,
        val privateKey: String,
        val publicKey: String,
        val clientIp: String?,
        val registered: Boolean,
        val registryRevision: Int,
    )

    fun get(serverCode: String): Record? {
        val json = JSONObject(prefs.getString(serverCode, null) ?: return null)
        return Record(
            serverCode = serverCode,
            privateKey = json.getString("private_key"),
            publicKey = json.getString("public_key"),
            clientIp = if (json.isNull("client_ip")) null else json.getString("client_ip"),
            registered = json.optBoolean("registered", false),
            registryRevision = json.optInt("registry_revision", 0),
        )
    }

    /**
     * A server without a key gets a new pair, stored unregistered at once, so a retry registers
     * the same public key.
     */
    fun getOrCreate(serverCode: String): Record = get(serverCode) ?: KeyPair().let { pair ->
        Record(serverCode, pair.privateKey.toBase64(), pair.publicKey.toBase64(), null, false, 0).also(::put)
    }

    fun put(record: Record) {
        // A null clientIp leaves the key out, since JSONObject.put with null removes it.
        val json = JSONObject()
            .put("private_key", record.privateKey)
            .put("public_key", record.publicKey)
            .put("client_ip", record.clientIp)
            .put("registered", record.registered)
            .put("registry_revision", record.registryRevision)
        prefs.edit().putString(record.serverCode, json.toString()).apply()
    }

    fun deleteAll() {
        prefs.edit().clear().apply()
    }
}
