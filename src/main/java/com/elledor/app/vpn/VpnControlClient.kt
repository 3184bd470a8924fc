/*
 * Talks to a JSON-over-HTTP control service to log in, fetch the server list and register a peer
 * key. Each public call switches to Dispatchers.IO and goes through the single private request
 * helper. That helper attaches an optional bearer token and JSON body, reads the reply and throws
 * ApiException on any non-2xx status. Bootstrap and Server write back to the same JSON key names
 * that bootstrap reads, and Server.fromJson reads them again.
 */
package com.elledor.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class VpnControlClient(
    private val baseUrl: String = "https://control.example"
) {
    /**
     * Missing "vpn", "servers" or "key_action" makes getJSONObject, getJSONArray or getString
     * throw JSONException, which aborts the whole call; registry_revision falls back to 0.
     */
    suspend fun bootstrap(sessionToken: String): Bootstrap = withContext(Dispatchers.IO) {
        val response = request("GET", "/api/vpn/bootstrap", sessionToken, null)
        val vpn = response.getJSONObject("vpn")
        val servers = vpn.getJSONArray("servers")
        val registryRevision = vpn.optInt("registry_revision", 0)
        // The reason filter turns a missing, blank or literal "null" string into Kotlin null,
        // since optString yields text rather than null.
        Bootstrap(
            keyAction = vpn.getString("key_action"),
            reason = vpn.optString("reason").takeIf { it.isNotBlank() && it != "null" },
            registryRevision = registryRevision,
            servers = buildList {
                // Servers keep the array order. A server without code, endpoint or
                // server_public_key throws and fails the entire bootstrap; one bad entry is not
                // skipped. A server's own registry_revision wins over the top-level one, so with
                // top-level 7 and none on the item, the server gets 7.
                for (index in 0 until servers.length()) {
                    val item = servers.getJSONObject(index)
                    add(
                        Server(
                            code = item.getString("code"),
                            country = item.optString("country", ""),
                            name = item.optString("name", item.getString("code")),
                            ipAddress = item.optString("ip_address", ""),
                            endpoint = item.getString("endpoint"),
                            publicKey = item.getString("server_public_key"),
                            protocol = item.optString("protocol", ""),
                            protocolVersion = item.optString("protocol_version", ""),
                            status = item.optString("status", "unknown"),
                            registryRevision = item.optInt("registry_revision", registryRevision),
                            protocolConfig = item.optJSONObject("protocol_config") ?: JSONObject(),
                            countryCode = item.optString("country_code"),
                            flagUrl = item.optString("flag_url")
                        )
                    )
                }
            }
        )
    }

    /**
     * The service answers with a "peer" object; enabled is false when the reply omits it.
     */
    suspend fun registerPeer(
        sessionToken: String,
        serverCode: String,
        publicKey: String
    ): Registration = withContext(Dispatchers.IO) {
        val response = request(
            method = "POST",
            path = "/api/vpn/peers/register",
            token = sessionToken,
            payload = JSONObject()
                .put("server_code", serverCode)
                .put("public_key", publicKey)
        )
        val peer = response.getJSONObject("peer")
        Registration(
            serverCode = peer.getString("server_code"),
            clientIp = peer.getString("client_ip"),
            publicKey = peer.getString("client_public_key"),
            enabled = peer.optBoolean("enabled", false)
        )
    }

    /**
     * The empty token makes request send no Authorization header; the reply is returned unparsed
     * to the caller.
     */
    suspend fun login(
        login: String,
        password: String,
        deviceUid: String,
        deviceName: String,
        deviceType: String
    ): JSONObject = withContext(Dispatchers.IO) {
        request(
            method = "POST",
            path = "/api/auth/login",
            token = "",
            payload = JSONObject()
                .put("login", login)
                .put("password", password)
                .put("device_uid", deviceUid)
                .put("device_name", deviceName)
                .put("device_type", deviceType)
        )
    }

    /**
     * Blocks the calling thread, which is why every caller wraps it in
     * withContext(Dispatchers.IO).
     */
    private fun request(
        method: String,
        path: String,
        token: String,
        payload: JSONObject?
    ): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are in milliseconds: 7 s to connect and 10 s between reads.
            connection.connectTimeout = 7000
            connection.readTimeout = 10000
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            connection.setRequestProperty("Accept", "application/json")
            // Only calls with a payload write a body; the bootstrap GET passes null and sends
            // none.
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what actually sends the request and waits for the status
            // line.
            val responseCode = connection.responseCode
            // For non-2xx replies the body comes from errorStream, which can be null; the orEmpty
            // below then yields "".
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                // A body that is not JSON, or has no non-blank "detail", falls back to "HTTP_"
                // plus the code, so a bare 404 gives "HTTP_404".
                val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                throw ApiException(responseCode, detail?.takeIf { it.isNotBlank() } ?: "HTTP_$responseCode")
            }
            // A 2xx reply whose body is empty or not a JSON object throws JSONException here
            // instead of ApiException.
            return JSONObject(body)
        } finally {
            // Runs on success and on every throw above, so the connection is released either way.
            connection.disconnect()
        }
    }

    data class Bootstrap(
        val keyAction: String,
        val reason: String?,
        val registryRevision: Int,
        val servers: List<Server>
    ) {
        /**
         * A null reason is written as a null value, so org.json drops the "reason" key rather than
         * storing it.
         */
        fun toJson(): JSONObject {
            val arr = JSONArray()
            for (server in servers) arr.put(server.toJson())
            return JSONObject()
                .put("key_action", keyAction)
                .put("reason", reason)
                .put("registry_revision", registryRevision)
                .put("servers", arr)
        }
    }

    /**
     * countryCode and flagUrl default to "" so a Server can be built without them.
     */
    data class Server(
        val code: String,
        val country: String,
        val name: String,
        val ipAddress: String,
        val endpoint: String,
        val publicKey: String,
        val protocol: String,
        val protocolVersion: String,
        val status: String,
        val registryRevision: Int,
        val protocolConfig: JSONObject,
        val countryCode: String = "",
        val flagUrl: String = ""
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("code", code)
            .put("country", country)
            .put("name", name)
            .put("ip_address", ipAddress)
            .put("endpoint", endpoint)
            .put("server_public_key", publicKey)
            .put("protocol", protocol)
            .put("protocol_version", protocolVersion)
            .put("status", status)
            .put("registry_revision", registryRevision)
            .put("protocol_config", protocolConfig)
            .put("country_code", countryCode)
            .put("flag_url", flagUrl)

        companion object {
            // Unlike bootstrap, missing fields are not defaulted: a missing name gives "" rather
            // than the code, and a missing status gives "" rather than "unknown". A missing
            // registry_revision gives 0 rather than a top-level value.
            fun fromJson(item: JSONObject) = Server(
                code = item.getString("code"),
                country = item.optString("country"),
                name = item.optString("name"),
                ipAddress = item.optString("ip_address"),
                endpoint = item.getString("endpoint"),
                publicKey = item.getString("server_public_key"),
                protocol = item.optString("protocol"),
                protocolVersion = item.optString("protocol_version"),
                status = item.optString("status"),
                registryRevision = item.optInt("registry_revision"),
                protocolConfig = item.optJSONObject("protocol_config") ?: JSONObject(),
                countryCode = item.optString("country_code"),
                flagUrl = item.optString("flag_url")
            )
        }
    }

    /**
     * publicKey is the client key as echoed back by the service, not the server's key.
     */
    data class Registration(
        val serverCode: String,
        val clientIp: String,
        val publicKey: String,
        val enabled: Boolean
    )

    /**
     * status holds the HTTP code. detail holds the server's message or the "HTTP_<code>" fallback,
     * and it also becomes the exception message.
     */
    class ApiException(
        val status: Int,
        val detail: String
    ) : IllegalStateException(detail)
}
