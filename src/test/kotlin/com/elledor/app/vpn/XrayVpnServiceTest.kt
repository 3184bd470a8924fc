/*
 * Tests XrayVpnService. It is driven from the page bridge in the first two tests and by direct
 * service intents in the last two. Reported states come from the XRAY_STATE broadcasts the service
 * sends. Tunnel setup is read from HostVpnBuilder's recorded builder calls, and refresh is checked
 * through VpnSessionController.
 */
package com.elledor.app.vpn

import android.content.Intent
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost
import stubs.host.HostVpnBuilder
import stubs.host.ServiceHost
import xray.core.XrayCore

@RunWith(RobolectricTestRunner::class)
class XrayVpnServiceTest {
    private val app get() = AppHost.app

    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    /**
     * Filters sent broadcasts by the app's prefixed action name.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == "com.elledor.app.$action" }
    /**
     * Reports each state as "STATE", or as "STATE:message" when a message extra is present.
     */
    private fun reported() = broadcasts("XRAY_STATE").map { i -> listOfNotNull(i.getStringExtra("state"), i.getStringExtra("message")).joinToString(":") }

    // What XrayTunnelController.connect sends, with [changes] put over it (null leaves an extra out).
    private fun command(action: String, vararg changes: Pair<String, Any?>) {
        // Only XRAY_START gets the base extras. Adding the changes afterwards makes each one
        // replace the base value under the same key.
        val extras = mapOf(
            "server_code" to "de-fra-1", "address" to "de-fra-1.vpn-service.example", "port" to 443,
            "uuid" to UUID.randomUUID().toString(), "flow" to "xtls-rprx-vision", "server_name" to "www.microsoft.com",
            "fingerprint" to "chrome", "public_key" to "Gflnvy8RColDGBdQy4gRlMK1zXiQzFUBUWn0Jfowpl8",
            "short_id" to "0aac01b62f2a658f", "spider_x" to "/", "adguard" to true, "selected_only" to true,
            "allowed_packages" to "[\"org.example.mail\"]", "excluded_packages" to "[]",
        ).takeIf { action == "XRAY_START" }.orEmpty() + changes
        val intent = Intent(app, XrayVpnService::class.java).setAction("com.elledor.app.$action")
        // A null value matches no branch, so that extra is simply never put.
        extras.forEach { (name, value) ->
            when (value) {
                is Int -> intent.putExtra(name, value)
                is Boolean -> intent.putExtra(name, value)
                is String -> intent.putExtra(name, value)
            }
        }
        app.startService(intent)
        // Pumps so the service has handled the command before the caller asserts.
        AppHost.pump()
    }

    @Test fun pageConnectsXrayWithServersCredentialAndDisconnects() {
        AppHost.launch()
        AppHost.loadPage()
        AppHost.call("syncVpnKeys", AppHost.token)
        // Waits for a SYNC event in particular, since the connect below needs the server's stored
        // credential.
        AppHost.waitUntil("key sync") { AppHost.events("vf:vpnkeysync").any { it.optString("action") == "SYNC" } }
        AppHost.call("connectVpnProtocol", AppHost.token, "de-fra-1", "XRAY", false, "{\"mode\":\"all\"}")
        AppHost.waitUntil("Xray connect") { AppHost.states().lastOrNull() == "CONNECTED" }
        assertEquals("de-fra-1", AppHost.events("vf:vpnstate").last().getString("serverCode"))
        // The generated config carries the UUID stored for de-fra-1.
        assertTrue(XrayCore.lastConfig!!.contains(VpnXrayStore(app).get("de-fra-1")!!.uuid))
        assertEquals(true, AppHost.call("isVpnConnected"))
        AppHost.call("disconnectVpn")
        AppHost.waitUntil("Xray disconnect") { AppHost.states().last() == "DISCONNECTED" }
        assertFalse(XrayCore.isRunning)
    }

    @Test fun serviceErrorReachesPageWithItsMessage() {
        AppHost.launch()
        AppHost.loadPage()
        // Makes the host VPN builder refuse, so the service cannot get a tunnel.
        HostVpnBuilder.refused = true
        AppHost.call("connectXrayVpn", AppHost.token, "de-fra-1", false, "{\"mode\":\"all\"}")
        AppHost.waitUntil("Xray error") { AppHost.states().lastOrNull() == "ERROR" }
        assertEquals("XRAY_TUN_UNAVAILABLE", AppHost.events("vf:vpnstate").last().getString("message"))
    }

    @Test fun refreshReportsXrayTunnelThroughStatusBind() {
        command("XRAY_START")
        val session = VpnSessionController(app)
        // The service was started directly, so only refresh can find it.
        session.refresh()
        AppHost.waitUntil("refresh") { session.state.value.phase == "CONNECTED" }
        assertEquals(listOf("de-fra-1", "XRAY"), listOf(session.state.value.server, session.state.value.protocol))
    }

    @Test fun serviceBuildsTunnelFromExtrasAndEndsBadStartsInError() {
        command("XRAY_START")
        // The builder call log shows the adguard DNS entry, the single allowed package and
        // establishment.
        assertTrue(HostVpnBuilder.builder.containsAll(listOf("dns 94.140.14.14", "allow org.example.mail", "established")))
        command("XRAY_SET_STATS_ENABLED", "stats_enabled" to true)
        assertTrue(broadcasts("XRAY_STATS").last().hasExtra("rx_bytes"))
        command("XRAY_STOP")
        // A second stop still reports DISCONNECTED.
        command("XRAY_STOP")
        // A missing public_key ends the start in an error that names the field.
        command("XRAY_START", "public_key" to null)
        // An allowed_packages value that is not a JSON array fails the same way.
        command("XRAY_START", "allowed_packages" to "org.example.mail")
        // Start gives CONNECTING, VERIFYING and CONNECTED, then one DISCONNECTED per stop, then a
        // CONNECTING and an error for each bad start.
        assertEquals(
            listOf("CONNECTING", "VERIFYING", "CONNECTED", "DISCONNECTED", "DISCONNECTED",
                "CONNECTING", "ERROR:XRAY_CONFIG_INVALID_public_key", "CONNECTING", "ERROR:XRAY_CONFIG_INVALID_allowed_packages"),
            reported(),
        )
        assertFalse(XrayCore.isRunning)
        // After the last bad start, the core is not running and the service has ended.
        assertNull(ServiceHost.instance(XrayVpnService::class.java))
    }
}
