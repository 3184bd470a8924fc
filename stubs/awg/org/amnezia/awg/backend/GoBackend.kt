// Stands in for org.amnezia.awg.backend.GoBackend and Statistics of the AmneziaWG Android library
// (not available here), whose native userspace tunnel needs a VPN device these machines lack.
// This "device" only keeps each tunnel's state and the config it was brought up with in memory:
// it completes its handshake when brought up and carries no traffic.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key

class GoBackend(context: Context) {

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State = synchronized(device) {
        val current = getState(tunnel)
        val target = if (state == Tunnel.State.TOGGLE) {
            if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        if (target == Tunnel.State.UP) {
            // Bringing a tunnel up (again) takes the given config and stamps a fresh handshake.
            val upConfig = requireNotNull(config) { "Config required to bring a tunnel up" }
            device[tunnel.getName()] = Running(upConfig, System.currentTimeMillis())
        } else {
            device.remove(tunnel.getName())
        }
        if (target != current) tunnel.onStateChange(target)
        target
    }

    fun getState(tunnel: Tunnel): Tunnel.State = synchronized(device) {
        if (tunnel.getName() in device) Tunnel.State.UP else Tunnel.State.DOWN
    }

    /** Epoch milliseconds of the handshake, or 0 while the tunnel is down. */
    fun getLastHandshake(tunnel: Tunnel): Long =
        synchronized(device) { device[tunnel.getName()]?.handshake ?: 0L }

    /** Peers of the running config; none while the tunnel is down. */
    fun getStatistics(tunnel: Tunnel): Statistics = synchronized(device) {
        val peers = device[tunnel.getName()]?.config?.peers.orEmpty()
        Statistics(peers.map { Key.fromBase64(it.getValue("PublicKey")) }.toTypedArray())
    }

    /** The config the tunnel was brought up with, for tests; null while it is down. */
    fun getConfig(tunnel: Tunnel): Config? = synchronized(device) { device[tunnel.getName()]?.config }

    private class Running(val config: Config, val handshake: Long)

    companion object {
        // One device per process, as on a phone, so a test's own GoBackend sees the app's tunnels.
        private val device = HashMap<String, Running>()
    }
}

class Statistics(private val peerKeys: Array<Key>) {
    fun peers(): Array<Key> = peerKeys.clone()

    fun totalRx(): Long = 0L

    fun totalTx(): Long = 0L
}
