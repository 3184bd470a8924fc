/*
 * Shares one mutex and an atomic generation counter for the whole process; current checks whether
 * a captured generation is still the latest.
 */
package com.elledor.app.vpn

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

internal object VpnConnectionLifecycle {
    val mutex = Mutex()
    private val revision = AtomicLong()

    val generation: Long
        get() = revision.get()

    fun invalidate(): Long = revision.incrementAndGet()
    fun current(expected: Long): Boolean = generation == expected
}
