/*
 * Runs the VPN bridge calls end to end against the server data in AppHost.standIn. It covers key
 * sync, building the AWG configuration, the state sequence reported as vf:vpnstate events, the
 * post-connect connectivity check, connects served from cached keys, denial, ending the session
 * and routing-policy validation. The helpers wrap the waiting: syncKeys waits for the sync event,
 * settle waits until the state list ends in the expected state or ERROR, and message reads the
 * last state's message.
 */
package com.elledor.app

import android.content.pm.PackageInfo
import com.elledor.app.vpn.VpnKeyStore
import com.elledor.app.vpn.VpnXrayStore
import java.io.File
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.json.JSONObject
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
import stubs.server.StandInHosts

@RunWith(RobolectricTestRunner::class)
class VpnBridgeTest {
    private val fra = "de-fra-1"
    private val ams = "nl-ams-1"
    /**
     * A routing policy that sends all apps through the tunnel, with an empty allow list.
     */
    private val all = """{"mode":"all","allowedApps":[]}"""

    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }

    @After fun tearDown() {
        // The connectivity-check host is marked up again before stopping, so a test that takes it
        // down does not affect the next one.
        StandInHosts.setDown("www.gstatic.com", false)
        AppHost.stop()
    }

    private fun syncKeys(): JSONObject {
        AppHost.call("syncVpnKeys", AppHost.token)
        // Key sync finishes asynchronously, so the helper waits for the event. single() then
        // asserts that exactly one sync event was sent.
        AppHost.waitUntil("key sync") { AppHost.events("vf:vpnkeysync").isNotEmpty() }
        return AppHost.events("vf:vpnkeysync").single()
    }

    private fun connectAwg(routing: String = all) = AppHost.call("connectVpnProtocol", AppHost.token, fra, "AWG", false, routing)

    /** The vpnstate states once the last is [end] or ERROR. */
    private fun settle(end: String = "CONNECTED"): List<String> {
        // ERROR counts as an end state, so a failing connect returns at once. The caller's
        // comparison of the full list then shows at which step it failed.
        AppHost.waitUntil(end) { AppHost.states().lastOrNull() in setOf(end, "ERROR") }
        return AppHost.states()
    }

    private fun message() = AppHost.events("vf:vpnstate").last().optString("message")

    private fun snapshot() = JSONObject(AppHost.call("getCachedVpnSnapshot", AppHost.token) as String)

    @Test fun firstAwgConnectSyncsBuildsConfigThenDisconnects() {
        // Only the browser package is installed. The policy also names a package that is not
        // installed and the app's own package, and only the browser survives into
        // IncludedApplications.
        shadowOf(AppHost.app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        connectAwg("""{"mode":"selected","allowedApps":["org.example.browser","org.example.gone","com.elledor.app"]}""")
        // A first connect has no keys yet, so CHECKING runs a key sync (started, then completed)
        // before the tunnel comes up.
        assertEquals(listOf("CHECKING", "CONNECTING", "VERIFYING", "CONNECTED"), settle())
        assertEquals(listOf("started", "completed"), AppHost.events("vf:vpnkeysync").map { it.getString("type") })
        // Reads back the configuration that GoBackend holds for the tunnel named "freedom".
        val config = GoBackend(AppHost.app).getConfig(object : Tunnel {
            override fun getName() = "freedom"
            override fun onStateChange(newState: Tunnel.State) {}
        })!!
        val server = AppHost.standIn.servers.getJSONObject(0)
        val awg = server.getJSONObject("protocol_config")
        // Every protocol_config entry except xray must appear unchanged in the Interface section
        // under the same key.
        awg.keys().forEach { if (it != "xray") assertEquals(it, awg.get(it).toString(), config.interfaceSection[it]) }
        val key = VpnKeyStore(AppHost.app).get(fra)!!
        // The standIn records peers under "code/publicKey". The Address is that peer's client_ip
        // with a /32 suffix.
        val ip = AppHost.standIn.peers["$fra/${key.publicKey}"]!!.getString("client_ip")
        assertEquals("$ip/32", config.interfaceSection["Address"])
        assertEquals("org.example.browser", config.interfaceSection["IncludedApplications"])
        assertEquals(server.getString("server_public_key"), config.peers.single()["PublicKey"])
        assertEquals(true, AppHost.call("isVpnConnected"))

        AppHost.call("disconnectVpn")
        // drop(4) skips the four connect states, leaving only the states produced by
        // disconnecting.
        assertEquals(listOf("DISCONNECTING", "DISCONNECTED"), settle("DISCONNECTED").drop(4))
        assertEquals(false, AppHost.call("isVpnConnected"))
    }

    @Test fun awgServerMissingParameterEndsInError() {
        // Removing H4 from the server's AWG parameters makes configuration fail before VERIFYING,
        // with an error message that names the missing key.
        AppHost.standIn.servers.getJSONObject(0).getJSONObject("protocol_config").remove("H4")
        connectAwg()
        assertEquals(listOf("CHECKING", "CONNECTING", "ERROR"), settle())
        assertEquals("AWG_CONFIG_MISSING_H4", message())
    }

    @Test fun failedConnectivityCheckTearsTunnelDown() {
        // The tunnel comes up but verification fails, and isVpnConnected then shows that the
        // tunnel was torn down again.
        StandInHosts.setDown("www.gstatic.com", true)
        connectAwg()
        assertEquals(listOf("CHECKING", "CONNECTING", "VERIFYING", "ERROR"), settle())
        assertEquals("AWG_CONNECTIVITY_CHECK_FAILED", message())
        assertEquals(false, AppHost.call("isVpnConnected"))
    }

    @Test fun keySyncFillsStoresAndNextConnectIsServedFromCache() {
        val detail = syncKeys()
        // For the two listed servers, a fresh sync reports action SYNC, 2 keys created, 0 reused,
        // 2 registered and 2 with xray ready.
        assertEquals("SYNC 2 0 2 2", listOf("action", "created", "reused", "registered", "xrayReady").joinToString(" ") { detail.get(it).toString() })
        val servers = detail.getJSONArray("servers")
        assertEquals(listOf(fra, ams), (0 until servers.length()).map { servers.getJSONObject(it).getString("code") })
        for (code in listOf(fra, ams)) {
            val key = VpnKeyStore(AppHost.app).get(code)!!
            assertEquals(AppHost.standIn.peers["$code/${key.publicKey}"]!!.getString("client_ip"), key.clientIp)
            assertTrue(key.registered && VpnXrayStore(AppHost.app).get(code)!!.ready)
        }
        val snapshot = snapshot()
        assertTrue(snapshot.getBoolean("available"))
        val cached = snapshot.getJSONArray("servers")
        assertEquals(2, cached.length())
        for (i in 0 until 2) {
            val credentials = cached.getJSONObject(i).getJSONObject("credentials")
            assertEquals("READY READY", "${credentials.getJSONObject("awg").get("state")} ${credentials.getJSONObject("xray").get("state")}")
        }

        AppHost.call("connectVpn", AppHost.token, ams, false, all)
        // Cached keys skip CHECKING, and the sync event count staying at 1 shows that no new sync
        // ran.
        assertEquals(listOf("CONNECTING", "VERIFYING", "CONNECTED"), settle())
        assertEquals(1, AppHost.events("vf:vpnkeysync").size)
    }

    @Test fun backgroundDenialEndsCachedConnectAndWipesStores() {
        syncKeys()
        // With keyAction NONE, the background check refuses the cached connect. The test expects
        // neither a sync step nor a connected state, and expects the ams entries to be removed
        // from both stores.
        AppHost.standIn.keyAction = "NONE"
        AppHost.call("connectVpn", AppHost.token, ams, false, all)
        val states = settle()
        assertEquals("ERROR", states.last())
        assertFalse(states.toString(), "CHECKING" in states || "CONNECTED" in states)
        assertEquals("VPN_NOT_ALLOWED", message())
        assertNull(VpnKeyStore(AppHost.app).get(ams))
        assertNull(VpnXrayStore(AppHost.app).get(ams))
        assertEquals(false, AppHost.call("isVpnConnected"))
    }

    @Test fun failedKeySyncReportsReasonAndLogsIt() {
        // The diagnostic log is started first so that the failed sync is written to it. Revoking
        // the token makes the sync fail with SESSION_INVALID.
        assertEquals(true, AppHost.call("startDiagnosticLog", AppHost.token))
        AppHost.standIn.revokeToken(AppHost.token)
        val detail = syncKeys()
        assertEquals("ERROR SESSION_INVALID", "${detail.get("action")} ${detail.get("reason")}")
        // single() requires the diagnostics directory to hold exactly one log file.
        val log = File(AppHost.app.filesDir, "diagnostic_logs").listFiles()!!.single().readText()
        assertTrue(log, log.contains("VPN_KEY_SYNC_FAILED | type=ApiException message=SESSION_INVALID"))
    }

    @Test fun endVpnSessionWipesCacheAndReportsDisconnected() {
        syncKeys()
        AppHost.call("endVpnSession")
        // Ending the session reports only DISCONNECTED, clears the stored keys and marks the
        // cached snapshot unavailable.
        AppHost.waitUntil("session end") { AppHost.states().isNotEmpty() }
        assertEquals(listOf("DISCONNECTED"), AppHost.states())
        assertNull(VpnKeyStore(AppHost.app).get(fra))
        assertFalse(snapshot().getBoolean("available"))
    }

    @Test fun invalidRoutingPolicyEndsInError() {
        // A routing policy that is not JSON is rejected with VPN_ROUTING_POLICY_INVALID.
        connectAwg("not json")
        assertEquals("ERROR", settle().last())
        assertEquals("VPN_ROUTING_POLICY_INVALID", message())
    }
}
