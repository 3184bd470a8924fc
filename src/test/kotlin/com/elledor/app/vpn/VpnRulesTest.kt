/*
 * Plain JUnit tests, without Robolectric, for VpnRoutingPolicy and VpnBackgroundSync. sanitized
 * removes the app's own package and packages that are not installed. awgApplications then writes
 * one IncludedApplications or ExcludedApplications line depending on the policy's flag.
 * VpnBackgroundSync turns fetch results into DENIED or STALE outcomes or rethrows, and reports
 * each denial reason through a callback.
 */
package com.elledor.app.vpn

import com.elledor.app.vpn.VpnBackgroundSync.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VpnRulesTest {
    @Test fun sanitizedDropsOwnAndMissingPackagesAndAwgLinesFollowMode() {
        val installed = setOf("a.one", "b.two", "own.app")
        val policy = VpnRoutingPolicy(true, linkedSetOf("b.two", "own.app", "gone", "a.one"), setOf("gone", "a.one"))
            .sanitized("own.app") { it in installed }
        assertEquals(VpnRoutingPolicy(true, setOf("b.two", "a.one"), setOf("a.one")), policy)
        // Data-class equality ignores set order, so the order is checked on a list.
        assertEquals(listOf("b.two", "a.one"), policy.allowedPackages.toList())
        assertEquals("IncludedApplications = b.two, a.one\n", policy.awgApplications())
        // Nothing in the allowed set survives sanitizing here.
        val none = VpnRoutingPolicy(true, setOf("gone", "own.app"), setOf("b.two")).sanitized("own.app") { it in installed }
        // With no allowed package left, the flag turns false; the installed excluded package b.two
        // stays.
        assertEquals(VpnRoutingPolicy(false, emptySet(), setOf("b.two")), none)
        assertEquals("ExcludedApplications = b.two\n", none.awgApplications())
        // A default policy writes no line at all.
        assertEquals("", VpnRoutingPolicy().awgApplications())
    }

    @Test fun backgroundSyncDeniesOnRefusalPropagatesOtherFailuresAndDropsStaleResults() = runBlocking {
        val denied = mutableListOf<String>()
        // Builds a sync whose fetch is the given block and whose currency check returns current;
        // denial reasons are collected in denied.
        fun sync(current: Boolean, fetch: () -> VpnControlClient.Bootstrap) =
            VpnBackgroundSync({ fetch() }, { current }, {}, { denied += it })

        // A 403 yields DENIED and passes the error code on as the reason.
        assertEquals(Outcome.DENIED, sync(true) { throw VpnControlClient.ApiException(403, "REVOKED") }.run())
        assertEquals(listOf("REVOKED"), denied)
        assertThrows(VpnControlClient.ApiException::class.java) {
            // A 500 is not a refusal, so run rethrows it.
            runBlocking { sync(true) { throw VpnControlClient.ApiException(500, "HTTP_500") }.run() }
        }
        // A bootstrap with "NONE" is also denied, with the reason VPN_NOT_ALLOWED.
        assertEquals(Outcome.DENIED, sync(true) { VpnControlClient.Bootstrap("NONE", null, 3, emptyList()) }.run())
        assertEquals(listOf("REVOKED", "VPN_NOT_ALLOWED"), denied)
        assertEquals(Outcome.STALE, sync(false) { VpnControlClient.Bootstrap("DELETE_ALL", "X", 3, emptyList()) }.run())
        assertEquals(Outcome.STALE, sync(false) { throw VpnControlClient.ApiException(401, "SESSION_INVALID") }.run())
        assertEquals(2, denied.size)
    }
}
