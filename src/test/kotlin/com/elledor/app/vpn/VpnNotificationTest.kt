/*
 * Tests the VPN status notification that VpnNotificationController posts on channel vpn_status_v1,
 * along with its actions and the services behind them. Connects start from the page bridge, from
 * the notification's CONNECT action, or from direct controller calls. The test then reads the
 * notification's title, text and action intents and checks tunnel state through the process-wide
 * GoBackend. Dismissal is checked against VpnNotificationActionService's lifetime and
 * VpnConnectionLifecycle.mutex. The last test checks how phases map to states, that only real
 * changes are broadcast, and that the state still changes while notifications are denied.
 */
package com.elledor.app.vpn

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.elledor.app.MainActivity
import com.elledor.app.vpn.VpnNotificationController.State
import com.elledor.app.vpn.VpnNotificationController.Status
import java.time.Duration
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost
import stubs.host.ServiceHost

@RunWith(RobolectricTestRunner::class)
class VpnNotificationTest {
    private val app get() = AppHost.app
    /**
     * GoBackend keys tunnel state by name in one shared map, so this object reads the state of
     * whatever tunnel runs as "freedom".
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "freedom"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    /**
     * Fails unless exactly one notification is on the status channel.
     */
    private fun status() = AppHost.notifications().single { it.channelId == "vpn_status_v1" }
    /**
     * Puts the title and text into one "title | text" string so a single assertion checks both.
     */
    private fun shown() = status().extras.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
    /**
     * The intent inside the notification's only action, read back from its PendingIntent.
     */
    private fun action() = shadowOf(status().actions.single().actionIntent).savedIntent

    private fun connectAwgFromPage() {
        AppHost.launch()
        AppHost.loadPage()
        AppHost.call("connectVpnProtocol", AppHost.token, "de-fra-1", "AWG", false, "{\"mode\":\"all\"}")
        AppHost.waitUntil("AWG connect") { AppHost.states().lastOrNull() == "CONNECTED" }
    }

    @Test fun pageConnectShowsConnectedWithServerName() {
        connectAwgFromPage()
        // The title is the server's display name and the text is the state.
        assertEquals("Frankfurt | CONNECTED", shown())
        assertEquals(MainActivity::class.java.name, shadowOf(status().contentIntent).savedIntent.component!!.className)
        assertEquals(VpnNotificationActionService::class.java.name, action().component!!.className)
        assertEquals("com.elledor.app.notification.TOGGLE", action().action)
    }

    @Test fun connectActionBringsTunnelUpAndToggleBringsItDown() {
        AppHost.launch()
        AppHost.call("syncVpnKeys", AppHost.token)
        AppHost.waitUntil("key sync") { AppHost.events("vf:vpnkeysync").isNotEmpty() }
        // With keys synced, the reset stores a target, and the notification then offers CONNECT
        // rather than TOGGLE.
        assertEquals(true, AppHost.call("resetVpnConnectionSettings", AppHost.token, "de-fra-1"))
        assertEquals("com.elledor.app.notification.CONNECT", action().action)
        // Sending the PendingIntent runs the connect through the action service.
        status().actions.single().actionIntent.send()
        AppHost.waitUntil("tunnel up") { shown() == "Frankfurt | CONNECTED" }
        // A new GoBackend sees the app's tunnel because the device map lives in its companion
        // object.
        assertEquals(Tunnel.State.UP, GoBackend(app).getState(tunnel))
        assertEquals("com.elledor.app.notification.TOGGLE", action().action)
        status().actions.single().actionIntent.send()
        // The monitor may show DISCONNECTED first; the action ends when its service stops.
        AppHost.waitUntil("toggle") { ServiceHost.instance(VpnNotificationActionService::class.java) == null }
        assertEquals("Frankfurt | DISCONNECTED", shown())
        assertEquals(Tunnel.State.DOWN, GoBackend(app).getState(tunnel))
    }

    @Test fun dismissedStopsActionServiceOnlyWhileDisconnectedAndIdle() {
        VpnNotificationController.state(app, "CONNECTED", null, "de-fra-1")
        status().deleteIntent.send()
        AppHost.pump()
        // A dismissal while CONNECTED leaves the action service running.
        assertNotNull(ServiceHost.instance(VpnNotificationActionService::class.java))
        VpnNotificationController.state(app, "DISCONNECTED", null, "de-fra-1")
        status().deleteIntent.send()
        AppHost.pump()
        assertNull(ServiceHost.instance(VpnNotificationActionService::class.java))

        // A dismissal while a connect waits for the lock leaves that connect to run and end the service.
        assertTrue(VpnConnectionLifecycle.mutex.tryLock())
        // The test holds the mutex, so this CONNECT cannot proceed and stays queued.
        app.startService(Intent(app, VpnNotificationActionService::class.java).setAction("com.elledor.app.notification.CONNECT"))
        AppHost.pump()
        status().deleteIntent.send()
        AppHost.pump()
        assertNotNull(ServiceHost.instance(VpnNotificationActionService::class.java))
        VpnConnectionLifecycle.mutex.unlock()
        // Releasing the lock lets the queued connect run; the test waits until its service stops.
        AppHost.waitUntil("queued connect") { ServiceHost.instance(VpnNotificationActionService::class.java) == null }
        // No target was ever stored in this test, so the connect fails with VPN_TARGET_MISSING,
        // and without a server the title is ElleDor.
        assertEquals("ElleDor | ERROR: VPN_TARGET_MISSING", shown())
    }

    @Test fun monitorTurnsNotificationDisconnectedWhenTunnelGoesDown() {
        connectAwgFromPage()
        // Runs the main looper three seconds ahead before looking for the monitor service and its
        // foreground notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val monitor = ServiceHost.instance(AwgNotificationMonitorService::class.java)
        assertNotNull(shadowOf(monitor!!).lastForegroundNotification)
        // The stub drops the tunnel from its map, which is what the monitor has to notice.
        GoBackend(app).setState(tunnel, Tunnel.State.DOWN, null)
        AppHost.waitUntil("monitor stop") { ServiceHost.instance(AwgNotificationMonitorService::class.java) == null }
        assertEquals("Frankfurt | DISCONNECTED", shown())
    }

    @Test fun phasesMapToStatesAndOnlyChangesAreBroadcast() {
        // Counts the broadcasts sent before the call and reports whether any new one is a
        // STATE_CHANGED.
        fun sent(phase: String, server: String?, message: String? = null): Boolean {
            val before = shadowOf(app).broadcastIntents.size
            VpnNotificationController.state(app, phase, null, server, message)
            return shadowOf(app).broadcastIntents.drop(before).any { it.action == "com.elledor.app.notification.STATE_CHANGED" }
        }
        // With POST_NOTIFICATIONS denied, the state is still recorded and broadcast, but no
        // notification is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(sent("CHECKING", "de-fra-1"))
        assertEquals(Status(State.CONNECTING, "de-fra-1"), VpnNotificationController.current(app))
        assertTrue(AppHost.notifications().isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each phase maps to CONNECTING, and the DISCONNECTED in between makes every one a real
        // change that gets broadcast.
        for (phase in listOf("PERMISSION_REQUIRED", "CONNECTING", "VERIFYING")) {
            assertTrue(sent("DISCONNECTED", "de-fra-1"))
            assertTrue(sent(phase, "de-fra-1"))
            assertEquals(State.CONNECTING, VpnNotificationController.current(app).state)
        }
        // CHECKING after VERIFYING maps to the same CONNECTING state and server, so nothing is
        // broadcast.
        assertFalse(sent("CHECKING", "de-fra-1"))
        assertTrue(sent("CONNECTED", "de-fra-1"))
        // A new server alone, with the same state, still counts as a change.
        assertTrue(sent("CONNECTED", "nl-ams-1"))
        assertFalse(sent("UNKNOWN", null))
        assertEquals(Status(State.CONNECTED, "nl-ams-1"), VpnNotificationController.current(app))
        assertTrue(sent("ERROR", "nl-ams-1", "VPN_KEY_MISSING"))
        // Here the title is the raw server code, and the error text adds the message after "ERROR:
        // ".
        assertEquals("nl-ams-1 | ERROR: VPN_KEY_MISSING", shown())
        // After an error, the notification offers CONNECT again.
        assertEquals("com.elledor.app.notification.CONNECT", action().action)
    }
}
