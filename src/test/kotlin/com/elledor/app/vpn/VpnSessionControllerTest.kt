/*
 * Runs a VpnSessionController through an AWG connect, a switch to Xray and a disconnect. After
 * each step, a second controller's refresh must report the same phase, server and protocol. This
 * shows that refresh reads the running tunnel and not the first controller's state.
 */
package com.elledor.app.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost
import xray.core.XrayCore

@RunWith(RobolectricTestRunner::class)
class VpnSessionControllerTest {
    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    /**
     * The server must match as well; its default of null fits DISCONNECTED, which carries no
     * server.
     */
    private fun VpnSessionController.reaches(phase: String, server: String? = null): VpnSessionController.State {
        AppHost.waitUntil(phase) { state.value.phase == phase && state.value.server == server }
        return state.value
    }

    @Test fun connectsAwgAndXrayRefreshesAndDisconnects() {
        val controller = VpnSessionController(AppHost.app)
        controller.connect(AppHost.token, "de-fra-1", "AWG", false)
        assertEquals("AWG", controller.reaches("CONNECTED", "de-fra-1").protocol)
        // A new controller knows nothing until refresh reads the running tunnel.
        val fresh = VpnSessionController(AppHost.app).apply { refresh() }
        assertEquals("AWG", fresh.reaches("CONNECTED", "de-fra-1").protocol)

        controller.connect(AppHost.token, "nl-ams-1", "XRAY", true)
        assertEquals("XRAY", controller.reaches("CONNECTED", "nl-ams-1").protocol)
        assertTrue(XrayCore.isRunning)
        // Connecting with XRAY brings the AWG tunnel down.
        assertFalse(AwgTunnelController.getInstance(AppHost.app).isUp())
        fresh.refresh()
        assertEquals("XRAY", fresh.reaches("CONNECTED", "nl-ams-1").protocol)

        controller.disconnect()
        controller.reaches("DISCONNECTED")
        fresh.refresh()
        fresh.reaches("DISCONNECTED")
        // Disconnect also stops the Xray core.
        assertFalse(XrayCore.isRunning)
    }
}
