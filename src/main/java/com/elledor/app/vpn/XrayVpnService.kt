package com.elledor.app.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import xray.core.XrayCore

/**
 * Runs the Xray tunnel for XrayTunnelController: builds the VPN interface, hands it with the
 * client configuration to the core and reports each step on the package-local XRAY_STATE
 * broadcast. Every field is touched on the main thread only.
 */
class XrayVpnService : VpnService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tunnel: ParcelFileDescriptor? = null
    private var state = "DISCONNECTED"
    private var serverCode: String? = null
    private var connectedSince = 0L
    private var statsEnabled = false
    private var statsJob: Job? = null

    // Answers XrayTunnelController.refreshState: what=1 is replied to with what=1 and the state.
    private val status = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == 1) {
            val reply = Message.obtain()
            reply.what = 1
            reply.data = Bundle().apply {
                putString("state", state)
                putString("server_code", serverCode)
                putLong("connected_since_elapsed", connectedSince)
            }
            runCatching { message.replyTo?.send(reply) }
        }
        true
    })

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_START -> start(intent, startId)
            ACTION_STOP -> stopTunnel(startId)
            ACTION_SET_STATS_ENABLED -> {
                statsEnabled = intent.getBooleanExtra("stats_enabled", false)
                updateStats()
                // A stats command alone does not keep an idle service alive.
                if (tunnel == null) stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == ACTION_BIND_STATUS) status.binder else super.onBind(intent)

    // A revoke by the system ends the tunnel like a stop.
    override fun onRevoke() {
        stopTunnel(-1)
    }

    override fun onDestroy() {
        teardown()
        scope.cancel()
        super.onDestroy()
    }

    private fun start(intent: Intent, startId: Int) {
        // A new start replaces whatever tunnel was running.
        teardown()
        report("CONNECTING")
        try {
            val code = text(intent, "server_code")
            val address = text(intent, "address")
            val port = intent.getIntExtra("port", 0)
            require(port in 1..65_535) { "XRAY_CONFIG_INVALID_port" }
            val uuid = text(intent, "uuid")
            require(runCatching { UUID.fromString(uuid) }.isSuccess) { "XRAY_CONFIG_INVALID_uuid" }
            val config = clientConfig(
                address = address,
                port = port,
                uuid = uuid,
                flow = text(intent, "flow", blankOk = true),
                serverName = text(intent, "server_name"),
                fingerprint = text(intent, "fingerprint"),
                publicKey = text(intent, "public_key"),
                shortId = text(intent, "short_id", blankOk = true),
                spiderX = text(intent, "spider_x", blankOk = true),
            )
            val selectedOnly = intent.getBooleanExtra("selected_only", false)
            val apps = packages(intent, if (selectedOnly) "allowed_packages" else "excluded_packages")
            val builder = Builder()
                .setSession(SESSION_NAME)
                .addAddress(TUN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(if (intent.getBooleanExtra("adguard", false)) ADGUARD_DNS else DEFAULT_DNS)
            for (app in apps) {
                try {
                    if (selectedOnly) builder.addAllowedApplication(app) else builder.addDisallowedApplication(app)
                } catch (_: PackageManager.NameNotFoundException) {
                    // A package that is no longer installed is skipped.
                }
            }
            val fd = builder.establish() ?: throw IllegalStateException("XRAY_TUN_UNAVAILABLE")
            tunnel = fd
            XrayCore.start(config, fd.fd)
            report("VERIFYING")
            serverCode = code
            connectedSince = SystemClock.elapsedRealtime()
            report("CONNECTED")
            updateStats()
        } catch (error: Exception) {
            teardown()
            report("ERROR", error.message ?: "XRAY_CONNECT_FAILED")
            stopSelf(startId)
        }
    }

    /** startId -1 stops unconditionally, like stopSelf(). */
    private fun stopTunnel(startId: Int) {
        teardown()
        // Reported even when nothing was running, since XrayTunnelController waits for it.
        report("DISCONNECTED")
        stopSelf(startId)
    }

    private fun teardown() {
        XrayCore.stop()
        runCatching { tunnel?.close() }
        tunnel = null
        serverCode = null
        connectedSince = 0L
        state = "DISCONNECTED"
        updateStats()
    }

    private fun report(next: String, message: String? = null) {
        state = next
        val intent = Intent(ACTION_STATE).setPackage(packageName).putExtra("state", next)
        if (next == "CONNECTED") {
            intent.putExtra("server_code", serverCode)
            intent.putExtra("connected_since_elapsed", connectedSince)
        }
        if (message != null) intent.putExtra("message", message)
        sendBroadcast(intent)
    }

    // Counters go out about once a second while stats are enabled and the tunnel is connected.
    private fun updateStats() {
        statsJob?.cancel()
        statsJob = null
        if (!statsEnabled || state != "CONNECTED") return
        statsJob = scope.launch {
            while (isActive) {
                sendBroadcast(
                    Intent(ACTION_STATS)
                        .setPackage(packageName)
                        .putExtra("rx_bytes", XrayCore.rxBytes)
                        .putExtra("tx_bytes", XrayCore.txBytes),
                )
                delay(1_000L)
            }
        }
    }

    private fun text(intent: Intent, name: String, blankOk: Boolean = false): String =
        requireNotNull(intent.getStringExtra(name)?.takeIf { blankOk || it.isNotBlank() }) {
            "XRAY_CONFIG_INVALID_$name"
        }

    private fun packages(intent: Intent, name: String): List<String> {
        val array = requireNotNull(
            runCatching { JSONArray(intent.getStringExtra(name) ?: "") }.getOrNull(),
        ) { "XRAY_CONFIG_INVALID_$name" }
        return (0 until array.length()).map { array.getString(it) }
    }

    // One VLESS outbound over REALITY; the inbound takes the traffic the core reads from the tunnel.
    private fun clientConfig(
        address: String,
        port: Int,
        uuid: String,
        flow: String,
        serverName: String,
        fingerprint: String,
        publicKey: String,
        shortId: String,
        spiderX: String,
    ): String {
        val user = JSONObject().put("id", uuid).put("flow", flow).put("encryption", "none")
        val server = JSONObject()
            .put("address", address)
            .put("port", port)
            .put("users", JSONArray().put(user))
        val reality = JSONObject()
            .put("serverName", serverName)
            .put("fingerprint", fingerprint)
            .put("publicKey", publicKey)
            .put("shortId", shortId)
            .put("spiderX", spiderX)
        val outbound = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put(
                "streamSettings",
                JSONObject()
                    .put("network", "tcp")
                    .put("security", "reality")
                    .put("realitySettings", reality),
            )
        val inbound = JSONObject()
            .put("tag", "tun-in")
            .put("protocol", "dokodemo-door")
            .put("settings", JSONObject().put("network", "tcp,udp").put("followRedirect", true))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(outbound))
            .toString()
    }

    companion object {
        private const val ACTION_START = "com.elledor.app.XRAY_START"
        private const val ACTION_STOP = "com.elledor.app.XRAY_STOP"
        private const val ACTION_SET_STATS_ENABLED = "com.elledor.app.XRAY_SET_STATS_ENABLED"
        private const val ACTION_BIND_STATUS = "com.elledor.app.XRAY_BIND_STATUS"
        private const val ACTION_STATE = "com.elledor.app.XRAY_STATE"
        private const val ACTION_STATS = "com.elledor.app.XRAY_STATS"
        private const val SESSION_NAME = "ElleDor Xray"
        private const val TUN_ADDRESS = "10.88.0.2"
        private const val ADGUARD_DNS = "94.140.14.14"
        private const val DEFAULT_DNS = "1.1.1.1"
    }
}
