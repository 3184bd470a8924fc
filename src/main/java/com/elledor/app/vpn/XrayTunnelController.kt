/*
 * Keeps an in-memory view of an Xray tunnel run by XrayVpnService and drives that service with
 * start, stop and stats intents. Three volatile fields hold whether the tunnel is up, its server
 * code and the elapsed-time mark it connected at. A long-lived receiver updates them from
 * XRAY_STATE broadcasts, and the constructor seeds them from stored notification state. connect
 * and disconnect send a command, then suspend until a matching broadcast arrives; an ERROR
 * broadcast fails the call, and a timeout becomes an IllegalStateException carrying a code string.
 * refreshState instead binds to the service, asks it over a Messenger, then unbinds.
 */
package com.elledor.app.vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import androidx.core.content.ContextCompat

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONArray

class XrayTunnelController(context: Context) {
    /**
     * Only the application context is kept, so the receivers registered here are tied to the app
     * rather than to a caller's screen.
     */
    private val appContext = context.applicationContext

    @Volatile
    private var connected: Boolean = false

    @Volatile
    private var activeServerCode: String? = null

    @Volatile
    private var connectedSinceElapsed: Long = 0L

    /**
     * Listens for as long as the controller exists. CONNECTED sets all three fields from extras,
     * DISCONNECTED and ERROR clear the flag and the server code but leave connectedSinceElapsed,
     * and any other state is ignored here.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getStringExtra("state") ?: return
            when (state) {
                "CONNECTED" -> {
                    connected = true
                    // A broadcast without this extra resets the mark to 0.
                    connectedSinceElapsed = intent.getLongExtra(
                        "connected_since_elapsed",
                        0L,
                    )
                    activeServerCode = intent.getStringExtra("server_code")
                }
                "DISCONNECTED", "ERROR" -> {
                    connected = false
                    activeServerCode = null
                }
            }
        }
    }

    init {
        // Restore the connected state when the last known tunnel was an Xray one.
        val notificationState = VpnNotificationController.current(appContext)
        val target = VpnNotificationStore.load(appContext)
        // A missing target gives null, which is not in the set, so nothing is restored.
        val supportedProtocol = target?.protocol?.uppercase() in setOf("X", "XRAY")
        if (notificationState.state == VpnNotificationController.State.CONNECTED && supportedProtocol) {
            connected = true
            // The notification's own server code wins, and the stored target's server is only the
            // fallback.
            activeServerCode = notificationState.serverCode ?: target?.server?.code
        }

        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        ContextCompat.registerReceiver(
            appContext,
            stateReceiver,
            IntentFilter("com.elledor.app.XRAY_STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun isUp(): Boolean = connected

    fun serverCode(): String? = activeServerCode

    /**
     * This is the service's elapsed-time mark, and it is 0 while unknown.
     */
    fun connectedSince(): Long = connectedSinceElapsed

    fun setStatsEnabled(enabled: Boolean) {
        // Enabling stats is skipped while the tunnel is down, but a request to disable is always
        // sent.
        if (enabled && !connected) return
        val statsIntent = Intent(appContext, XrayVpnService::class.java)
            .setAction("com.elledor.app.XRAY_SET_STATS_ENABLED")
            .putExtra("stats_enabled", enabled)
        appContext.startService(statsIntent)
    }

    // Binds to the service and asks it for its current state over a Messenger.
    suspend fun refreshState(): String = withContext(Dispatchers.Main.immediate) {
        var bound = false
        var connection: ServiceConnection? = null
        try {
            // On a 5-second timeout the TimeoutCancellationException reaches the caller, and the
            // finally block still unbinds.
            val result = withTimeout(5_000L) {
                suspendCancellableCoroutine<String> { cont ->
                    val reply = Messenger(Handler(Looper.getMainLooper()) { message ->
                        if (message.what == 1 && cont.isActive) {
                            val data = message.data
                            connectedSinceElapsed = data.getLong("connected_since_elapsed", 0L)
                            activeServerCode = data.getString("server_code")
                            // A reply without a state counts as DISCONNECTED.
                            cont.resume(data.getString("state") ?: "DISCONNECTED")
                        }
                        true
                    })
                    val conn = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                            // If building the Messenger or sending fails, the caller gets that
                            // exception instead of a state.
                            runCatching {
                                val service = Messenger(binder)
                                val msg = Message.obtain()
                                msg.what = 1
                                msg.replyTo = reply
                                service.send(msg)
                            }.onFailure { ex -> if (cont.isActive) cont.resumeWithException(ex) }
                        }
                        // If the service goes away before replying, or returns no binder, the
                        // state is reported as DISCONNECTED.
                        override fun onServiceDisconnected(name: ComponentName?) {
                            if (cont.isActive) cont.resume("DISCONNECTED")
                        }
                        override fun onNullBinding(name: ComponentName?) {
                            if (cont.isActive) cont.resume("DISCONNECTED")
                        }
                    }
                    connection = conn
                    val intent = Intent(appContext, XrayVpnService::class.java)
                        .setAction("com.elledor.app.XRAY_BIND_STATUS")
                    bound = appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                    // When binding is refused, the state is reported without waiting for the
                    // timeout.
                    if (!bound && cont.isActive) cont.resume("DISCONNECTED")
                }
            }
            // Any other state, such as an intermediate one, marks the tunnel down but keeps the
            // last server code.
            connected = result == "CONNECTED"
            if (result == "DISCONNECTED" || result == "ERROR") {
                activeServerCode = null
            }
            result
        } finally {
            // Unbinding happens only after a successful bind. connection is already set by then
            // because it is assigned before bindService.
            if (bound) runCatching { appContext.unbindService(connection!!) }
        }
    }

    suspend fun connect(
        record: VpnXrayStore.Record,
        adguardDns: Boolean,
        selectedOnly: Boolean,
        allowedApps: Set<String> = emptySet(),
        onIntermediateState: ((String) -> Unit)? = null,
        excludedApps: Set<String> = emptySet(),
    ) {
        // An unready record fails at once with an IllegalArgumentException carrying this code, and
        // no intent is sent.
        require(record.ready) { "XRAY_CREDENTIAL_NOT_READY" }
        val routing = VpnRoutingPolicy(selectedOnly, allowedApps, excludedApps)
            .forDevice(appContext)
        val startIntent = Intent(appContext, XrayVpnService::class.java)
            .setAction("com.elledor.app.XRAY_START")
            .putExtra("server_code", record.serverCode)
            .putExtra("address", record.address)
            .putExtra("port", record.port)
            .putExtra("uuid", record.uuid)
            .putExtra("flow", record.flow)
            .putExtra("server_name", record.serverName)
            .putExtra("fingerprint", record.fingerprint)
            .putExtra("public_key", record.publicKey)
            .putExtra("short_id", record.shortId)
            .putExtra("spider_x", record.spiderX)
            .putExtra("adguard", adguardDns)
            .putExtra("selected_only", selectedOnly)
            .putExtra(
                "allowed_packages",
                JSONArray(routing.allowedPackages.toList()).toString(),
            )
            .putExtra(
                "excluded_packages",
                JSONArray(routing.excludedPackages.toList()).toString(),
            )
        // This waits up to 25 seconds. States other than CONNECTED or ERROR are passed to
        // onIntermediateState while waiting.
        awaitState(startIntent, "CONNECTED", CONNECT_TIMEOUT_MS, "XRAY_CONNECT_TIMEOUT", onIntermediateState)
        // The record's code overrides whatever the broadcast carried, and it is set only after a
        // successful connect.
        activeServerCode = record.serverCode
    }

    suspend fun disconnect(force: Boolean = false) {
        // When the tunnel is already down and force is false, only the cached code is cleared and
        // the service is not contacted.
        if (!connected && !force) {
            activeServerCode = null
            return
        }
        val stopIntent = Intent(appContext, XrayVpnService::class.java)
            .setAction("com.elledor.app.XRAY_STOP")
        // This waits up to 10 seconds for DISCONNECTED.
        awaitState(stopIntent, "DISCONNECTED", DISCONNECT_TIMEOUT_MS, "XRAY_DISCONNECT_TIMEOUT")
        activeServerCode = null
    }

    private suspend fun awaitState(
        command: Intent,
        successState: String,
        timeoutMillis: Long,
        timeoutCode: String,
        onIntermediateState: ((String) -> Unit)? = null,
    ) {
        // withTimeout cancels the inner wait, which unregisters its receiver before the timeout
        // code is thrown.
        try {
            withTimeout(timeoutMillis) {
                awaitStateUnbounded(command, successState, onIntermediateState)
            }
        } catch (_: TimeoutCancellationException) {
            throw IllegalStateException(timeoutCode)
        }
    }

    /**
     * Each call registers its own one-shot receiver alongside stateReceiver, so both see the same
     * broadcasts.
     */
    private suspend fun awaitStateUnbounded(
        command: Intent,
        successState: String,
        onIntermediateState: ((String) -> Unit)?,
    ) = suspendCancellableCoroutine<Unit> { cont ->
        lateinit var receiver: BroadcastReceiver
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val state = intent?.getStringExtra("state") ?: return
                when (state) {
                    // successState is checked before ERROR, and the receiver unregisters itself
                    // before resuming, so it handles at most one final state.
                    successState -> {
                        runCatching { appContext.unregisterReceiver(this) }
                        if (cont.isActive) cont.resume(Unit)
                    }
                    "ERROR" -> {
                        runCatching { appContext.unregisterReceiver(this) }
                        if (cont.isActive) {
                            cont.resumeWithException(
                                IllegalStateException(
                                    intent.getStringExtra("message") ?: "XRAY_CONNECT_FAILED",
                                ),
                            )
                        }
                    }
                    else -> onIntermediateState?.invoke(state)
                }
            }
        }
        // The receiver is registered before the command is sent, so a state broadcast sent right
        // away is not missed.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter("com.elledor.app.XRAY_STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        cont.invokeOnCancellation { runCatching { appContext.unregisterReceiver(receiver) } }
        appContext.startService(command)
    }

    companion object {
        /**
         * These limits apply per call to connect and disconnect, in milliseconds.
         */
        private const val CONNECT_TIMEOUT_MS = 25_000L
        private const val DISCONNECT_TIMEOUT_MS = 10_000L
    }
}
