/*
 * Obtains an Xray VLESS-REALITY profile from a backend control API and turns the JSON reply into a
 * Credential, which can become a VpnXrayStore record. register builds the request body, runs
 * request on the IO dispatcher, and hands the reply's "credential" object to parse. request
 * performs one authenticated HTTP exchange per call and either returns the parsed body or throws.
 */
package com.elledor.app.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент канала Xray/VLESS-REALITY: регистрация через control-plane бэкенда.
 *
 * Сетевые вызовы выполняются на Dispatchers.IO. Парсинг кредензиала — отдельный
 * метод [parse], работающий без сети.
 */
class XrayControlClient(private val baseUrl: String = "https://control-api.example") {

    /** Параметры Reality-профиля, выданные бэкендом. */
    data class Credential(
        val serverCode: String,
        val state: String,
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
    ) {
        /** Перевод в запись хранилища. */
        fun toStoreRecord() = VpnXrayStore.Record(
            serverCode, uuid, address, port, flow, network, security,
            serverName, fingerprint, publicKey, shortId, spiderX,
            ready = state == "READY",
        )
    }

    /**
     * Fails with IllegalStateException on a non-2xx reply, and with JSONException if "credential"
     * or a required field is missing.
     */
    suspend fun register(token: String, serverCode: String, rotate: Boolean = false): Credential =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("server_code", serverCode).put("rotate", rotate)
            val json = request("POST", "/api/vpn/xray/register", token, body)
            // A reply without "state" yields "MISSING", so toStoreRecord marks the record not
            // ready.
            parse(json.getJSONObject("credential"))
        }

    /** Разбирает JSON кредензиала (используется [register]). */
    internal fun parse(c: JSONObject): Credential = Credential(
        serverCode = c.getString("server_code"),
        state = c.optString("state", "MISSING"),
        uuid = c.getString("uuid"),
        address = c.getString("address"),
        port = c.getInt("port"),
        flow = c.getString("flow"),
        network = c.getString("network"),
        security = c.getString("security"),
        serverName = c.getString("server_name"),
        fingerprint = c.optString("fingerprint", "chrome"),
        publicKey = c.getString("public_key"),
        shortId = c.getString("short_id"),
        spiderX = c.optString("spider_x", ""),
    )

    /**
     * With a null body, no output stream is opened and no Content-Type is set, so the same helper
     * serves bodiless requests.
     */
    internal fun request(method: String, path: String, token: String, body: JSONObject?): JSONObject {
        val url = URL(baseUrl + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Times are in milliseconds: 7 s to connect, 15 s between reads; exceeding either throws
        // from the I/O calls below.
        conn.connectTimeout = 7000
        conn.readTimeout = 15000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null for error codes; raw then becomes empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A 503 with a plain-text body fails JSON parsing inside runCatching, so the
                // message falls back to "HTTP_503".
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                throw IllegalStateException(detail?.takeIf { it.isNotBlank() } ?: "HTTP_$code")
            }
            // A 2xx body that is not a JSON object throws JSONException here.
            return JSONObject(raw)
        } finally {
            // Runs after success and after any exception, including a failed body write.
            conn.disconnect()
        }
    }
}
