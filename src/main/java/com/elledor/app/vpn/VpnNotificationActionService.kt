/*
 * Handles the notification's toggle, connect and dismiss intents for the VPN tunnels. Each toggle
 * or connect records the current lifecycle generation, then runs in a main-thread coroutine under
 * the lifecycle mutex, so these actions run one at a time alongside any other code that holds that
 * mutex. Work goes ahead only while that generation is still current. Disconnecting invalidates
 * it, and connect checks it again after each slow step, so a superseded attempt is undone or
 * reported against the newest stored target. The service stops itself when the last running action
 * finishes.
 */
package com.elledor.app.vpn

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class VpnNotificationActionService : Service() {

    /**
     * SupervisorJob keeps one failed action from cancelling the others. Main.immediate keeps each
     * finally block on the main thread with onStartCommand, which the unsynchronised counter
     * relies on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This lock is shared with VpnConnectionLifecycle rather than owned here, so actions queue
     * behind any other holder of it.
     */
    private val mutex = VpnConnectionLifecycle.mutex
    private val awg by lazy { AwgTunnelController.getInstance(applicationContext) }
    private val xray by lazy { XrayTunnelController(applicationContext) }
    /** Actions started and not yet finished, and the newest start id; both touched on the main thread. */
    private var runningActions = 0
    private var latestStartId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        when (intent?.action) {
            "com.elledor.app.notification.TOGGLE" -> {
                // The generation is taken at tap time. If an invalidation happens before the lock
                // is acquired, the queued action does nothing.
                val generation = VpnConnectionLifecycle.generation
                // The count goes up before launch, so a DISMISSED intent delivered before the
                // coroutine runs still sees the action as pending.
                runningActions += 1
                scope.launch {
                    try {
                        mutex.withLock {
                            if (VpnConnectionLifecycle.current(generation)) toggle(generation)
                        }
                    } finally {
                        // The last running action stops the service with the newest start id, so
                        // overlapping taps and a dismissal keep it alive until that one finishes.
                        if (--runningActions == 0) stopSelf(latestStartId)
                    }
                }
            }
            "com.elledor.app.notification.CONNECT" -> {
                val generation = VpnConnectionLifecycle.generation
                runningActions += 1
                scope.launch {
                    try {
                        mutex.withLock {
                            if (VpnConnectionLifecycle.current(generation)) connectOnly(generation)
                        }
                    } finally {
                        if (--runningActions == 0) stopSelf(latestStartId)
                    }
                }
            }
            "com.elledor.app.notification.DISMISSED" -> if (runningActions == 0 && (VpnNotificationController.current(this).state == VpnNotificationController.State.DISCONNECTED ||
                VpnNotificationController.current(this).state == VpnNotificationController.State.ERROR)
            ) stopSelf(startId)
        }
        // After the process is killed, the service is not restarted and pending taps are lost.
        return START_NOT_STICKY
    }

    /**
     * If a tunnel is up, this disconnects even when the notification state disagrees. For example,
     * a DISCONNECTED state with awg.isUp() true still leads to disconnect().
     */
    private suspend fun toggle(generation: Long) {
        val state = VpnNotificationController.current(this).state
        // Ignore taps while a transition is already in progress
        if (state == VpnNotificationController.State.CONNECTING || state == VpnNotificationController.State.DISCONNECTING) return
        if (state == VpnNotificationController.State.CONNECTED || awg.isUp() || xray.isUp()) disconnect() else connect(generation)
    }

    /**
     * When a tunnel is already up, this only pushes CONNECTED again with the stored target and
     * does not reconnect.
     */
    private suspend fun connectOnly(generation: Long) {
        val target = VpnNotificationStore.load(this)
        if (awg.isUp() || xray.isUp()) {
            VpnNotificationController.state(this, "CONNECTED", target, target?.server?.code)
        } else connect(generation)
    }

    /**
     * Both invalidations come first, so any connect already in flight finds its generation stale
     * at its next check.
     */
    private suspend fun disconnect() {
        VpnConnectionLifecycle.invalidate()
        VpnFastConnect.epoch.invalidate()
        val target = VpnNotificationStore.load(this)
        VpnNotificationController.state(this, "DISCONNECTING", target, VpnNotificationController.current(this).serverCode)
        runCatching {
            if (awg.isUp()) awg.disconnect()
            // When xray is not up, a stop intent is still sent to XrayVpnService instead of
            // calling the controller.
            if (!xray.isUp()) startService(Intent(this, XrayVpnService::class.java).setAction("com.elledor.app.XRAY_STOP"))
            else xray.disconnect()
        }.onSuccess {
            delay(150L)
            VpnNotificationController.state(this, "DISCONNECTED", target, target?.server?.code)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            VpnNotificationController.state(this, "ERROR", target, target?.server?.code, error.message)
        }
    }

    /**
     * Preconditions are checked in order: a stored target, a current generation, then VPN consent.
     * VpnService.prepare returns non-null while consent is missing, and that case is reported as
     * ERROR and not requested.
     */
    private suspend fun connect(generation: Long) {
        VpnFastConnect.epoch.invalidate()
        val target = VpnNotificationStore.load(this)
        if (target == null) {
            VpnNotificationController.state(this, "ERROR", null, null, "VPN_TARGET_MISSING")
            return
        }
        if (!VpnConnectionLifecycle.current(generation)) return
        if (VpnService.prepare(this) != null) {
            VpnNotificationController.state(this, "ERROR", target, target.server.code, "VPN_PERMISSION_REQUIRED")
            return
        }
        VpnNotificationController.state(this, "CONNECTING", target, target.server.code)
        // Uppercasing lets "x" and "xray" select the Xray path. Any other value falls through to
        // the AWG path.
        val protocol = target.protocol.uppercase()
        runCatching {
            // Tear down any running tunnel before bringing up the new one
            if (awg.isUp()) awg.disconnect()
            if (xray.isUp()) xray.disconnect()
            // This return leaves connect entirely from inside the inline lambda, so onSuccess
            // never runs and DISCONNECTED is shown for the newest stored target.
            if (!VpnConnectionLifecycle.current(generation)) {
                val latest = VpnNotificationStore.load(this)
                VpnNotificationController.state(this, "DISCONNECTED", latest, latest?.server?.code)
                return
            }
            if (protocol == "X" || protocol == "XRAY") {
                // A missing key throws, and onFailure reports it as an ERROR carrying that
                // message.
                val key = VpnXrayStore(this).get(target.server.code) ?: throw IllegalStateException("XRAY_KEY_MISSING")
                xray.connect(key, target.adguard, target.selectedOnly, target.allowedPackages, excludedApps = target.excludedPackages)
            } else {
                val key = VpnKeyStore(this).get(target.server.code) ?: throw IllegalStateException("VPN_KEY_MISSING")
                awg.connect(target.server, key, target.adguard, target.selectedOnly, target.allowedPackages, excludedApps = target.excludedPackages)
            }
        }.onSuccess {
            // The connection was superseded while connecting: undo it
            if (!VpnConnectionLifecycle.current(generation)) {
                // The connect finished but was superseded, so the tunnel just brought up is torn
                // down and the state is shown for the newest target, not this one.
                runCatching {
                    if (awg.isUp()) awg.disconnect()
                    if (protocol in setOf("X", "XRAY")) xray.disconnect(true)
                }.onSuccess {
                    val latest = VpnNotificationStore.load(this)
                    VpnNotificationController.state(this, "DISCONNECTED", latest, latest?.server?.code)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    VpnNotificationController.state(this, "ERROR", VpnNotificationStore.load(this), null, error.message)
                }
                return
            }
            // CONNECTED is published only when the generation survived the whole connect.
            VpnNotificationController.state(this, "CONNECTED", target, target.server.code)
            if (protocol !in setOf("X", "XRAY")) {
                // Only AWG connections start the foreground monitor service.
                ContextCompat.startForegroundService(this, Intent(this, AwgNotificationMonitorService::class.java))
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // The error is attributed to this attempt's target only while its generation is
            // current. Otherwise it is shown against the newest stored target.
            if (VpnConnectionLifecycle.current(generation)) {
                VpnNotificationController.state(this, "ERROR", target, target.server.code, error.message)
            } else {
                val latest = VpnNotificationStore.load(this)
                VpnNotificationController.state(this, "ERROR", latest, latest?.server?.code, error.message)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope interrupts running actions. Their onFailure blocks rethrow the
        // cancellation, so it is not reported as ERROR, and their finally blocks still count down.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is only started and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
