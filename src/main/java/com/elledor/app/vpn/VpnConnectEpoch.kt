/*
 * Counts connect generations so stale attempts can be recognised. Binding a different token or
 * revoking also raises the authorization version.
 */
package com.elledor.app.vpn

internal class VpnConnectEpoch {
    var generation = 0L
        private set
    var authorizationVersion = 0L
        private set
    var session: String? = null
        private set

    fun revoke() {
        authorizationVersion++
        invalidate()
    }

    fun bind(token: String) {
        if (session != token) {
            session = token
            revoke()
        }
    }

    /**
     * A caller keeps the returned id; any later invalidate, revoke or token change makes
     * current(id) false.
     */
    fun invalidate(): Long = ++generation

    fun current(id: Long): Boolean = id == generation
}
