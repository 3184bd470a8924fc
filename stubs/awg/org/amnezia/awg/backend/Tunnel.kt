// Stands in for org.amnezia.awg.backend.Tunnel of the AmneziaWG Android library (not available
// here): the named tunnel a backend brings up and down.
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, TOGGLE, UP }
}
