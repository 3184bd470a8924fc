// Stands in for the app's servers (the control API at control.example and control-api.example,
// vpn-service.example, news-api.example and www.gstatic.com): a plain HTTP server on loopback that
// signs users in, hands out the VPN server registry, registers peers and Xray credentials, keeps
// uploaded logs, serves news and the update manifest with its APK. Servers, users and news come
// from control-api.json; everything else is kept in memory.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a fake control API over plain HTTP on a loopback port picked by the system, which `port`
 * reports; it serves nothing until `start()` is called. One handler routes each request by method
 * and path, turns any exception into a 500 JSON `detail` and always closes the exchange. Users,
 * servers, the registry revision and the first news items come from the data file. Sessions,
 * client IPs, per-session Xray UUIDs, peers and logs live only in memory. The five session routes
 * answer 401 unless the Bearer token is a live session. The APK is random bytes made per instance,
 * and the manifest gives their SHA-256.
 */
class ControlApiStandIn(dataFile: String = "stubs/server/control-api.json") {
    private val data = JSONObject(File(dataFile).readText(Charsets.UTF_8))
    private val update = data.getJSONObject("update")
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // Session token -> login.
    private val sessions = ConcurrentHashMap<String, String>()
    // Device public key -> client IP; "session/server" -> Xray UUID.
    private val clientIps = ConcurrentHashMap<String, String>()
    private val lastIp = AtomicInteger(1)
    private val xrayIds = ConcurrentHashMap<String, String>()
    // News sorted by id; guarded by itself.
    private val news = (0 until data.getJSONArray("news").length())
        .map { data.getJSONArray("news").getJSONObject(it) }
        .sortedBy { it.getLong("id") }
        .toMutableList()

    /** Registered peers, keyed "server_code/public_key". */
    val peers = ConcurrentHashMap<String, JSONObject>()
    /** Uploaded diagnostic logs, filename -> decoded text. */
    val uploadedLogs = ConcurrentHashMap<String, String>()
    /** The servers bootstrap hands out, as in control-api.json; edits show in the next bootstrap. */
    val servers: JSONArray get() = data.getJSONArray("servers")
    /** key_action answered by bootstrap: SYNC, NONE or DELETE_ALL. */
    @Volatile var keyAction = "SYNC"
    @Volatile var versionCode = update.getInt("version_code")

    // The APK made at start: random bytes with their real digest.
    val apk = ByteArray(update.getInt("apk_size")).also(random::nextBytes)
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val apkPaths = (listOf(update.getString("apk_url")) + update.getJSONArray("mirrors").let { m ->
        (0 until m.length()).map { m.getString(it) }
    }).map { URI(it).path }

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, detail(e.toString())) }
            } finally {
                ex.close()
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** A new session token for a known login, as a successful sign-in gives. */
    fun issueToken(login: String = data.getJSONArray("users").getJSONObject(0).getString("login")): String {
        requireNotNull(user(login)) { "UNKNOWN_USER" }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        sessions[token] = login
        return token
    }

    fun revokeToken(token: String) {
        sessions.remove(token)
    }

    /** Publishes a news item with the next id and returns that id. */
    fun addNews(title: String, body: String, severity: String = "INFO"): Long = synchronized(news) {
        val id = (news.lastOrNull()?.getLong("id") ?: 0L) + 1
        news += JSONObject().put("id", id).put("title", title).put("body", body)
            .put("severity", severity).put("read", false)
        id
    }

    private fun route(ex: HttpExchange) {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        when {
            route == "GET /generate_204" -> ex.sendResponseHeaders(204, -1)
            route == "GET /Android/version.json" -> send(ex, 200, manifest())
            ex.requestMethod == "GET" && ex.requestURI.path in apkPaths -> sendApk(ex)
            route == "POST /api/auth/login" -> login(ex)
            route in SESSION_ROUTES -> {
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                if (!sessions.containsKey(token)) return send(ex, 401, detail("SESSION_INVALID"))
                when (route) {
                    "GET /api/vpn/bootstrap" -> send(ex, 200, bootstrap())
                    "POST /api/vpn/peers/register" -> registerPeer(ex)
                    "POST /api/vpn/xray/register" -> registerXray(ex, token)
                    "POST /api/vpn/diagnostics/logs" -> storeLog(ex)
                    else -> send(ex, 200, newsPage(ex.requestURI.rawQuery))
                }
            }
            else -> send(ex, 404, detail("NOT_FOUND"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = readJson(ex)
        val user = user(body.optString("login"))?.takeIf { it.getString("password") == body.optString("password") }
            ?: return send(ex, 401, detail("INVALID_CREDENTIALS"))
        send(ex, 200, JSONObject().put("token", issueToken(user.getString("login"))).put("account_id", user.get("account_id")))
    }

    private fun bootstrap() = JSONObject().put(
        "vpn",
        JSONObject()
            .put("key_action", keyAction)
            .put("registry_revision", data.getInt("registry_revision"))
            .put("servers", data.getJSONArray("servers"))
    )

    private fun registerPeer(ex: HttpExchange) {
        val body = readJson(ex)
        val code = body.getString("server_code")
        val key = body.getString("public_key")
        if (server(code) == null) return send(ex, 404, detail("SERVER_NOT_FOUND"))
        val ip = clientIps.computeIfAbsent(key) { data.getString("client_ip_prefix") + lastIp.incrementAndGet() }
        val peer = JSONObject().put("server_code", code).put("client_ip", ip)
            .put("client_public_key", key).put("enabled", true)
        peers["$code/$key"] = peer
        send(ex, 200, JSONObject().put("peer", peer))
    }

    private fun registerXray(ex: HttpExchange, token: String) {
        val body = readJson(ex)
        val code = body.getString("server_code")
        val xray = server(code)?.getJSONObject("protocol_config")?.optJSONObject("xray")
            ?.takeIf { it.optBoolean("enabled") }
            ?: return send(ex, 404, detail("XRAY_NOT_AVAILABLE"))
        val uuid = if (body.optBoolean("rotate")) {
            UUID.randomUUID().toString().also { xrayIds["$token/$code"] = it }
        } else {
            xrayIds.computeIfAbsent("$token/$code") { UUID.randomUUID().toString() }
        }
        // The credential is the server's Xray profile plus this session's UUID.
        val credential = JSONObject(xray.toString()).apply { remove("enabled") }
            .put("server_code", code).put("state", "READY").put("uuid", uuid)
        send(ex, 200, JSONObject().put("credential", credential))
    }

    private fun storeLog(ex: HttpExchange) {
        val body = readJson(ex)
        val name = body.getString("filename")
        uploadedLogs[name] = String(Base64.getDecoder().decode(body.getString("content_base64")), Charsets.UTF_8)
        send(ex, 200, JSONObject().put("ok", true).put("filename", name))
    }

    // Without after_id: the newest page, so the caller learns the cursor.
    private fun newsPage(query: String?): JSONObject = synchronized(news) {
        val after = query?.split('&')?.firstOrNull { it.startsWith("after_id=") }?.substringAfter('=')?.toLongOrNull()
        val items = if (after == null) news.takeLast(PAGE_SIZE) else news.filter { it.getLong("id") > after }.take(PAGE_SIZE)
        JSONObject().put("items", JSONArray(items)).put("cursor", news.lastOrNull()?.getLong("id") ?: 0L)
    }

    private fun manifest() = JSONObject()
        .put("versionName", update.getString("version_name"))
        .put("versionCode", versionCode)
        .put("apkUrl", update.getString("apk_url"))
        .put("sha256", apkSha256)
        .put("sizeBytes", apk.size)
        .put("mirrors", update.getJSONArray("mirrors"))

    // "Range: bytes=a-b" (b optional) gets 206 with Content-Range; otherwise the whole file.
    private fun sendApk(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) {
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.write(apk)
            return
        }
        val start = range.groupValues[1].toInt()
        val end = minOf(range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, apk.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${apk.size}")
        ex.sendResponseHeaders(206, (end - start + 1).toLong())
        ex.responseBody.write(apk, start, end - start + 1)
    }

    private fun user(login: String): JSONObject? = data.getJSONArray("users").let { users ->
        (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull { it.getString("login") == login }
    }

    private fun server(code: String): JSONObject? = data.getJSONArray("servers").let { servers ->
        (0 until servers.length()).map { servers.getJSONObject(it) }.firstOrNull { it.getString("code") == code }
    }

    private fun readJson(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun detail(text: String) = JSONObject().put("detail", text)

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        const val PAGE_SIZE = 100
        val SESSION_ROUTES = setOf(
            "GET /api/vpn/bootstrap",
            "POST /api/vpn/peers/register",
            "POST /api/vpn/xray/register",
            "POST /api/vpn/diagnostics/logs",
            "GET /api/news"
        )
    }
}
