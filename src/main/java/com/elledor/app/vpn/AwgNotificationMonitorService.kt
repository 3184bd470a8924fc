package com.elledor.app.vpn

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the status notification in the foreground while an AWG tunnel is up, and turns it to
 * DISCONNECTED when the tunnel is found down without a stop.
 */
class AwgNotificationMonitorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watch: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes through plain startService, so no foreground start is owed here,
        // even when this start created the service.
        if (intent?.action == ACTION_STOP) {
            stopMonitor(startId)
            return START_NOT_STICKY
        }
        // Every startForegroundService must be answered with startForeground at once.
        ServiceCompat.startForeground(
            this,
            VpnNotificationController.NOTIFICATION_ID,
            VpnNotificationController.notification(this),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            },
        )
        if (watch?.isActive != true) watch = scope.launch { watchTunnel() }
        return START_NOT_STICKY
    }

    private suspend fun watchTunnel() {
        val awg = AwgTunnelController.getInstance(this)
        var serverCode = awg.serverCode() ?: VpnNotificationController.current(this).serverCode
        while (true) {
            delay(POLL_MS)
            // A failing check counts as down, as in MainActivity.
            if (runCatching { awg.isUp() }.getOrDefault(false)) {
                serverCode = awg.serverCode() ?: serverCode
                continue
            }
            VpnNotificationController.state(
                this,
                "DISCONNECTED",
                VpnNotificationStore.load(this),
                serverCode,
            )
            stopMonitor(-1)
            return
        }
    }

    /** startId -1 stops unconditionally, like stopSelf(). */
    private fun stopMonitor(startId: Int) {
        watch?.cancel()
        // Detached, the notification stays behind with its last state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        stopSelf(startId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_STOP = "com.elledor.app.notification.STOP_AWG_MONITOR"
        private const val POLL_MS = 1_500L
    }
}
