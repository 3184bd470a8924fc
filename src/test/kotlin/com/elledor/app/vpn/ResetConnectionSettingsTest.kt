/*
 * Tests the resetVpnConnectionSettings bridge call, which writes the connection target that
 * VpnNotificationStore loads. A reset naming a server the app does not yet know still returns
 * true, but nothing is stored until a key sync brings that server. Once keys are synced, a reset
 * replaces a connect that is still running, and that connect must not end as CONNECTED.
 */
package com.elledor.app.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class ResetConnectionSettingsTest {
    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }
    @After fun tearDown() = AppHost.stop()

    /**
     * Any vf:vpnkeysync event counts as the end of the sync, whatever its contents.
     */
    private fun syncKeys() {
        AppHost.call("syncVpnKeys", AppHost.token)
        AppHost.waitUntil("key sync") { AppHost.events("vf:vpnkeysync").isNotEmpty() }
    }

    @Test fun unknownServerIsParkedUntilKeySyncBringsIt() {
        assertEquals(true, AppHost.call("resetVpnConnectionSettings", AppHost.token, "nl-ams-1"))
        // The reset returned true, yet no target exists until the server is known.
        assertNull(VpnNotificationStore.load(AppHost.app))
        syncKeys()
        assertEquals("nl-ams-1", VpnNotificationStore.load(AppHost.app)?.server?.code)
    }

    @Test fun knownServerGetsDefaultTargetAndConnectInFlightIsDropped() {
        syncKeys()
        AppHost.call("connectVpnProtocol", AppHost.token, "de-fra-1", "AWG", true, "{\"mode\":\"all\"}")
        AppHost.waitUntil("connecting") { "CONNECTING" in AppHost.states() }
        assertEquals(true, VpnNotificationStore.load(AppHost.app)?.adguard)
        assertEquals(true, AppHost.call("resetVpnConnectionSettings", AppHost.token, "nl-ams-1"))
        val target = VpnNotificationStore.load(AppHost.app)!!
        // The reset target uses AWG with adguard false, even though the connect in flight had
        // asked for true.
        assertEquals(listOf("nl-ams-1", "AWG", false), listOf(target.server.code, target.protocol, target.adguard))
        // Waits for either outcome, so a connect that wrongly completes fails the assertion below
        // instead of timing out.
        AppHost.waitUntil("connect settled") {
            "CONNECTED" in AppHost.states() ||
                VpnNotificationController.current(AppHost.app).state == VpnNotificationController.State.DISCONNECTED
        }
        assertFalse("CONNECTED" in AppHost.states())
        assertEquals(false, AppHost.call("isVpnConnected"))
    }
}
