/*
 * Keeps the VPN target chosen from the notification in private SharedPreferences, along with a
 * cached server list tagged with a SHA-256 digest of the token that cached it. reset either writes
 * a default target from that cache or records a pending server code for the same owner.
 * rememberServers turns the pending code into a target once a list containing that code arrives.
 * load returns null after a reset or retarget that did not commit, and save writes only for a
 * current lifecycle generation and clears that flag.
 */
package com.elledor.app.vpn

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object VpnNotificationStore {
  private const val PREFS = "vpn_freedom_notification_target"
  private const val KEY_TARGET = "target"
  private const val KEY_SERVERS = "reset_servers_v1"
  private const val KEY_OWNER = "reset_servers_owner_v1"
  private const val KEY_PENDING_CODE = "reset_pending_code_v1"
  private const val KEY_PENDING_OWNER = "reset_pending_owner_v1"
  /**
   * Set to true on entry to reset and left true if its commit fails or throws; load then yields
   * null until retarget commits or save runs. Being in memory, it resets on process restart.
   */
  private var persistenceFailed = false

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // Only a SHA-256 digest of the token is stored, never the token itself.
  private fun owner(token: String): String = MessageDigest.getInstance("SHA-256")
    .digest(token.toByteArray())
    .joinToString("") { "%02x".format(it) }

  data class Target(
    val server: VpnControlClient.Server,
    val protocol: String,
    val adguard: Boolean,
    val selectedOnly: Boolean,
    val allowedPackages: Set<String>,
    val excludedPackages: Set<String> = emptySet()
  )

  @Synchronized
  fun rememberServers(context: Context, token: String, servers: List<VpnControlClient.Server>) {
    /**
     * A blank token leaves the existing cache, owner and pending code untouched.
     */
    if (token.isBlank()) return
    val store = prefs(context)
    val ownerDigest = owner(token)
    val editor = store.edit()
      .putString(KEY_OWNER, ownerDigest)
      .putString(KEY_SERVERS, JSONArray().apply { servers.forEach { put(it.toJson()) } }.toString())
    /**
     * A pending code recorded under another token's digest is neither applied nor cleared here.
     */
    val pendingCode = if (store.getString(KEY_PENDING_OWNER, null) == ownerDigest) {
      store.getString(KEY_PENDING_CODE, null)
    } else {
      null
    }
    /**
     * For example, reset("de1") before any list is cached stores a pending "de1"; a later list
     * containing "de1" writes its default target and clears the pending keys in the same apply.
     */
    servers.firstOrNull { it.code == pendingCode }?.let { server ->
      editor
        .putString(KEY_TARGET, encode(defaults(server)))
        .remove(KEY_PENDING_CODE)
        .remove(KEY_PENDING_OWNER)
    }
    /**
     * apply is asynchronous and persistenceFailed is not touched here, unlike reset and retarget.
     */
    editor.apply()
  }

  @Synchronized
  fun server(context: Context, token: String, serverCode: String): VpnControlClient.Server? {
    return runCatching {
      // runCatching is inline, so these returns exit server directly, while JSON errors become
      // null through getOrNull.
      if (token.isBlank() || serverCode.isBlank()) return null
      val store = prefs(context)
      // Only the token whose digest cached the list can read servers from it.
      if (store.getString(KEY_OWNER, null) != owner(token)) return null
      val cached = JSONArray(store.getString(KEY_SERVERS, "[]"))
      (0 until cached.length())
        .map { VpnControlClient.Server.fromJson(cached.getJSONObject(it)) }
        .firstOrNull { it.code == serverCode }
    }.getOrNull()
  }

  @Synchronized
  fun retarget(context: Context, serverCode: String): Boolean =
    runCatching {
      val selected = serverCode.trim()
      if (selected.isBlank()) return false
      val store = prefs(context)
      // Unlike server and reset, this lookup does not compare the owner digest.
      val cached = JSONArray(store.getString(KEY_SERVERS, "[]"))
      val server = (0 until cached.length())
        .map { VpnControlClient.Server.fromJson(cached.getJSONObject(it)) }
        .firstOrNull { it.code == selected }
        ?: return false
      val existing = load(context)
      // Swaps only the server and keeps protocol, adguard and package sets; if load returns null,
      // including while persistenceFailed, defaults are used.
      val target = existing?.copy(server = server) ?: defaults(server)
      // commit is synchronous, so the returned Boolean reflects the write.
      val committed = store.edit().putString(KEY_TARGET, encode(target)).commit()
      persistenceFailed = !committed
      committed
    }.getOrDefault(false)

  @Synchronized
  fun forgetRemovedTarget(context: Context, codes: Set<String>) {
    // A missing target gives a null code, which is never in codes, so the removal still runs; the
    // pending check below behaves the same way.
    if (load(context)?.server?.code !in codes) prefs(context).edit().remove(KEY_TARGET).apply()
    if (prefs(context).getString(KEY_PENDING_CODE, null) !in codes) {
      prefs(context).edit().remove(KEY_PENDING_CODE).remove(KEY_PENDING_OWNER).apply()
    }
  }

  @Synchronized
  fun forgetPendingReset(context: Context) {
    prefs(context).edit().remove(KEY_PENDING_CODE).remove(KEY_PENDING_OWNER).apply()
  }

  @Synchronized
  fun reset(context: Context, token: String, serverCode: String): Boolean {
    // Set before any work so a throw leaves load returning null.
    persistenceFailed = true
    return try {
      val store = prefs(context)
      val selected = serverCode.trim()
      // A blank token gives no digest, so no cache lookup happens and no pending code is stored;
      // the reset only clears.
      val ownerDigest = token.takeIf { it.isNotBlank() }?.let(::owner)
      val cachedServer = ownerDigest?.takeIf {
        store.getString(KEY_OWNER, null) == it
      }?.let {
        runCatching {
          val cached = JSONArray(store.getString(KEY_SERVERS, "[]"))
          (0 until cached.length())
            .map { index -> VpnControlClient.Server.fromJson(cached.getJSONObject(index)) }
            .firstOrNull { it.code == selected }
        }.getOrNull()
      }
      val editor = store.edit()
        .remove(KEY_TARGET)
        .remove(KEY_PENDING_CODE)
        .remove(KEY_PENDING_OWNER)
      // A cached match becomes a default target; otherwise a non-blank code is kept pending for
      // this owner; otherwise nothing is stored.
      if (cachedServer != null) {
        editor.putString(KEY_TARGET, encode(defaults(cachedServer)))
      } else if (ownerDigest != null && selected.isNotBlank()) {
        editor.putString(KEY_PENDING_CODE, selected)
          .putString(KEY_PENDING_OWNER, ownerDigest)
      }
      val committed = editor.commit()
      persistenceFailed = !committed
      committed
    } catch (_: Exception) {
      false
    } finally {
      // In finally, so it runs whether the commit succeeds, fails or throws.
      VpnConnectionLifecycle.invalidate()
    }
  }

  @Synchronized
  fun save(context: Context, target: Target, generation: Long): Boolean {
    // Writes nothing when VpnConnectionLifecycle.current rejects the generation.
    if (!VpnConnectionLifecycle.current(generation)) return false
    prefs(context).edit()
      .putString(KEY_TARGET, encode(target))
      .remove(KEY_PENDING_CODE)
      .remove(KEY_PENDING_OWNER)
      .apply()
    // apply is asynchronous, so the flag is cleared and true returned before the disk write is
    // known to succeed.
    persistenceFailed = false
    return true
  }

  @Synchronized
  fun load(context: Context): Target? {
    return runCatching {
      if (persistenceFailed) return null
      val raw = prefs(context).getString(KEY_TARGET, null) ?: return null
      val obj = JSONObject(raw)
      val serverJson = obj.getJSONObject("server")
      val allowedJson = obj.optJSONArray("allowed") ?: JSONArray()
      val excludedJson = obj.optJSONArray("excluded") ?: JSONArray()
      // Missing optional fields fall back: name to code, protocol to "AWG", flags to false,
      // package lists to empty.
      Target(
        server = VpnControlClient.Server(
          code = serverJson.getString("code"),
          country = serverJson.optString("country"),
          name = serverJson.optString("name", serverJson.getString("code")),
          ipAddress = serverJson.optString("ip_address"),
          endpoint = serverJson.getString("endpoint"),
          publicKey = serverJson.getString("server_public_key"),
          protocol = serverJson.optString("protocol"),
          protocolVersion = serverJson.optString("protocol_version"),
          status = serverJson.optString("status"),
          registryRevision = serverJson.optInt("registry_revision"),
          protocolConfig = serverJson.optJSONObject("protocol_config") ?: JSONObject()
        ),
        protocol = obj.optString("protocol", "AWG"),
        adguard = obj.optBoolean("adguard", false),
        selectedOnly = obj.optBoolean("selected_only", false),
        allowedPackages = (0 until allowedJson.length())
          .mapNotNull { allowedJson.optString(it).takeIf(String::isNotBlank) }
          .toSet(),
        excludedPackages = (0 until excludedJson.length())
          .mapNotNull { excludedJson.optString(it).takeIf(String::isNotBlank) }
          .toSet()
      )
    }.getOrNull()
  }

  /**
   * Excluded packages stay at their empty default.
   */
  private fun defaults(server: VpnControlClient.Server): Target = Target(
    server = server,
    protocol = "AWG",
    adguard = false,
    selectedOnly = false,
    allowedPackages = emptySet()
  )

  /**
   * Keys must match those read by load; the server object is read back field by field rather than
   * through Server.fromJson.
   */
  private fun encode(target: Target): String = JSONObject()
    .put("server", target.server.toJson())
    .put("protocol", target.protocol)
    .put("adguard", target.adguard)
    .put("selected_only", target.selectedOnly)
    .put("allowed", JSONArray(target.allowedPackages.toList()))
    .put("excluded", JSONArray(target.excludedPackages.toList()))
    .toString()
}
