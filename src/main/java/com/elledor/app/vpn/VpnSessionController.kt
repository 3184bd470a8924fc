/*
 * Coordinates one VPN session across an AWG and an XRAY tunnel backend, publishing a single State
 * through a StateFlow and mirroring every phase except CHECKING to a notification. refresh,
 * connect and disconnect each launch one tracked coroutine on a main-thread scope. refresh and
 * connect return early while that job is active, but disconnect always replaces it. Tunnel checks
 * and changes run under VpnConnectionLifecycle.mutex, and connect keeps the epochs from
 * VpnFastConnect and VpnConnectionLifecycle so that later steps can check through current()
 * whether the attempt still counts. A state-changed broadcast or a lost VPN network triggers
 * refresh.
 */
package com.elledor.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.withLock

class VpnSessionController(context: Context) {
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate runs a
     * launch body at once when the caller is already on the main thread, so its first emit happens
     * before the call returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val awg by lazy { AwgTunnelController.getInstance(app) }
    private val xray by lazy { XrayTunnelController(app) }
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * The last launched job; refresh and connect read isActive on it to drop overlapping calls.
     */
    private var operation: Job? = null
    /**
     * connectedSince stays 0 unless phase is CONNECTED and protocol is AWG or XRAY.
     */
    data class State(val phase: String = "DISCONNECTED", val server: String? = null, val error: String? = null, val protocol: String? = null, val connectedSince: Long = 0L) {
        /**
         * CONNECTED, DISCONNECTED and ERROR are settled phases; only the four transitional ones
         * count as busy.
         */
        val busy: Boolean get() = phase in setOf("CHECKING", "CONNECTING", "VERIFYING", "DISCONNECTING")
    }

    init {
        val update = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) = refresh() }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(app, update, IntentFilter("com.elledor.app.notification.STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // runCatching swallows a failed callback registration, leaving the broadcast as the only
        // trigger for refresh.
        runCatching {
            connectivity?.registerNetworkCallback(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), object : ConnectivityManager.NetworkCallback() {
                // The callback runs off the main thread, so refresh is moved onto the main scope,
                // where operation is read and written.
                override fun onLost(network: Network) { scope.launch { refresh() } }
            })
        }
    }

    private fun emit(phase: String, server: String? = null, error: String? = null, protocol: String? = null) {
        // For example, emit("CONNECTED", protocol = "AWG") stores awg.connectedSince(), while
        // emit("CONNECTED") with no protocol stores 0.
        val since = if (phase != "CONNECTED") 0L else if (protocol == "AWG") awg.connectedSince() else if (protocol == "XRAY") xray.connectedSince() else 0L
        _state.value = State(phase, server, error, protocol, since)
        if (phase != "CHECKING") VpnNotificationController.state(app, phase, VpnNotificationStore.load(app), server, error)
    }

    fun refresh() {
        // Any running job, including connect or disconnect, makes refresh a no-op.
        if (operation?.isActive == true) return
        operation = scope.launch {
            emit("CHECKING")
            try {
                VpnConnectionLifecycle.mutex.withLock {
                    // AWG takes priority: when it is up, the XRAY state is not refreshed.
                    if (awg.isUp()) {
                        emit("CONNECTED", awg.serverCode(), protocol = "AWG")
                    } else {
                        val phase = xray.refreshState()
                        when {
                            // AWG is checked again after refreshState, so an AWG tunnel still wins
                            // over any XRAY phase.
                            awg.isUp() -> emit("CONNECTED", awg.serverCode(), protocol = "AWG")
                            phase == "CONNECTED" -> emit("CONNECTED", xray.serverCode(), protocol = "XRAY")
                            // Transitional XRAY phases are published without a protocol, so
                            // connectedSince stays 0.
                            phase in setOf("CONNECTING", "VERIFYING") -> emit(phase, xray.serverCode())
                            else -> emit("DISCONNECTED")
                        }
                    }
                }
            } catch (_: Exception) {
                emit("ERROR", error = "VPN_STATE_UNAVAILABLE")
            }
        }
    }

    fun connect(token: String, code: String, protocol: String, adguard: Boolean, routing: VpnRoutingPolicy = VpnRoutingPolicy()) {
        // A blank token is dropped without any state change.
        if (operation?.isActive == true || token.isBlank()) return
        VpnFastConnect.epoch.bind(token)
        val fastEpoch = VpnFastConnect.epoch.invalidate()
        val connectEpoch = VpnConnectionLifecycle.invalidate()
        // The attempt stays current only while both saved epochs still match.
        fun current() = VpnFastConnect.epoch.current(fastEpoch) && VpnConnectionLifecycle.current(connectEpoch)
        operation = scope.launch {
            emit("CONNECTING", code)
            try {
                // A non-null prepare result means the user has not yet granted VPN consent, so the
                // attempt fails instead of asking.
                if (VpnService.prepare(app) != null) throw IllegalStateException("VPN_PERMISSION_REQUIRED")
                val policy = withContext(Dispatchers.IO) { routing.forDevice(app) }
                val fast = withContext(Dispatchers.IO) { VpnFastConnect.server(app, token, code, protocol) }
                // A cached fast-connect server is used when available; otherwise the server is
                // synced over the network.
                val server = fast ?: provision(token, code, protocol)
                if (!current()) return@launch
                // The cached path starts its background work under fastEpoch, and any error it
                // reports is shown as ERROR.
                if (fast != null) VpnFastConnect.background(app, token, fastEpoch) { emit("ERROR", code, it) }
                try {
                    start(server, protocol, adguard, policy, connectEpoch) { current() }
                } catch (error: Exception) {
                    // A cached server that fails to start is provisioned again with repair and retried once.
                    if (error is CancellationException || fast == null || !current()) throw error
                    // The repair sync runs only for a failed cached server and only while the
                    // attempt is still current.
                    val fresh = provision(token, code, protocol, repair = true)
                    if (current()) start(fresh, protocol, adguard, policy, connectEpoch) { current() }
                }
            } catch (error: Exception) {
                // A superseded attempt stays silent unless the session token still matches and the
                // error is an access denial, so a denial is always shown for the live session.
                if (current() || (VpnFastConnect.epoch.session == token && (error is AccessDenied || VpnSyncDecision.denied(error)))) emit("ERROR", code, error.message ?: "VPN_CONNECT_FAILED")
            } finally {
                // A superseded attempt left in CONNECTING or VERIFYING is settled as DISCONNECTED.
                if (state.value.phase in setOf("CONNECTING", "VERIFYING") && !current()) emit("DISCONNECTED")
            }
        }
    }

    private suspend fun provision(token: String, code: String, protocol: String, repair: Boolean = false): VpnControlClient.Server {
        val response = VpnKeySyncManager(app).syncServer(token, code, protocol, repair)
        // Any action other than SYNC becomes AccessDenied, carrying the server's reason or
        // VPN_NOT_ALLOWED.
        if (response.action != "SYNC") throw AccessDenied(response.reason ?: "VPN_NOT_ALLOWED")
        // Only the server whose code matches the request is used.
        return response.servers.firstOrNull { it.code == code } ?: throw IllegalStateException("VPN_SERVER_NOT_AVAILABLE")
    }

    private suspend fun start(server: VpnControlClient.Server, protocol: String, adguard: Boolean, routing: VpnRoutingPolicy, connectEpoch: Long, current: () -> Boolean) {
        VpnConnectionLifecycle.mutex.withLock {
            if (!current()) return
            xray.refreshState()
            // Any running tunnel is torn down first, whatever the requested protocol.
            if (awg.isUp() || xray.isUp()) {
                emit("DISCONNECTING", state.value.server)
                if (awg.isUp()) awg.disconnect()
                if (xray.isUp()) xray.disconnect()
                emit("DISCONNECTED")
            }
            // The attempt is checked again because the teardown may have taken time.
            if (!current()) return
            // check turns a failed save into an IllegalStateException, so no tunnel is started
            // without a saved target.
            check(VpnNotificationStore.save(app, VpnNotificationStore.Target(server, protocol, adguard, routing.selectedOnly, routing.allowedPackages, routing.excludedPackages), connectEpoch))
            emit("CONNECTING", server.code)
            if (protocol == "XRAY") {
                val key = VpnXrayStore(app).get(server.code) ?: throw IllegalStateException("XRAY_KEY_MISSING")
                // Only VERIFYING from a still-current attempt is forwarded.
                xray.connect(key, adguard, routing.selectedOnly, routing.allowedPackages, { phase -> if (current() && phase == "VERIFYING") emit(phase, server.code) }, routing.excludedPackages)
            } else if (protocol == "AWG") {
                val key = VpnKeyStore(app).get(server.code) ?: throw IllegalStateException("VPN_KEY_MISSING")
                // This callback posts its emit onto the main scope rather than emitting directly.
                awg.connect(server, key, adguard, routing.selectedOnly, routing.allowedPackages, { scope.launch { if (current()) emit("VERIFYING", server.code) } }, routing.excludedPackages)
            } else throw IllegalStateException("VPN_PROTOCOL_NOT_SELECTED")
            if (current()) {
                emit("CONNECTED", server.code, protocol = protocol)
                // Only AWG gets the foreground monitor service.
                if (protocol == "AWG") ContextCompat.startForegroundService(app, Intent(app, AwgNotificationMonitorService::class.java))
            } else {
                // The attempt was superseded while connecting, so the new tunnel is torn down again.
                if (awg.isUp()) awg.disconnect()
                if (protocol == "XRAY") xray.disconnect(true)
            }
        }
    }

    fun disconnect(): Job {
        // Both epochs are invalidated synchronously, before the teardown job is launched.
        VpnFastConnect.epoch.invalidate()
        VpnConnectionLifecycle.invalidate()
        return scope.launch {
            emit("DISCONNECTING", state.value.server)
            try {
                VpnConnectionLifecycle.mutex.withLock {
                    if (awg.isUp()) awg.disconnect()
                    // XRAY is always asked to disconnect, while AWG is disconnected only when it
                    // is up.
                    xray.disconnect(true)
                }
                emit("DISCONNECTED")
            } catch (error: Exception) { emit("ERROR", error = error.message ?: "VPN_DISCONNECT_FAILED") }
        }.also { operation = it }
    }
    /**
     * Marks a non-SYNC sync response so that connect's error handler can recognise it as a denial.
     */
    private class AccessDenied(reason: String) : IllegalStateException(reason)
}
