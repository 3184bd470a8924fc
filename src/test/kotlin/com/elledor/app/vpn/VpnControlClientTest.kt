/*
 * Checks VpnControlClient against AppHost's default backend and against a bare local JDK
 * HttpServer. A successful login returns a token that bootstrap accepts. Error statuses surface as
 * ApiException with the status and an error code. The bare server answers 502 with no body and
 * records the JSON the client posted.
 */
package com.elledor.app.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class VpnControlClientTest {
    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    private fun login(client: VpnControlClient, password: String) =
        runBlocking { client.login("demo", password, "device-uid-0001", "Pixel 8", "android") }

    @Test fun loginReturnsSessionAndTurnsHttpErrorsIntoApiException() {
        val answer = login(VpnControlClient(), "demo-pass")
        assertEquals(1001, answer.getInt("account_id"))
        // The token from login is passed straight to bootstrap, whose key action for this account
        // is SYNC.
        assertEquals("SYNC", runBlocking { VpnControlClient().bootstrap(answer.getString("token")) }.keyAction)

        val denied = assertThrows(VpnControlClient.ApiException::class.java) { login(VpnControlClient(), "wrong") }
        // A refused login throws with the HTTP status and the server's error code as the message.
        assertEquals(401 to "INVALID_CREDENTIALS", denied.status to denied.message)

        var posted: JSONObject? = null
        // Port 0 lets the OS choose a free loopback port; the client URL below reads it back from
        // bare.address.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bare.createContext("/api/auth/login") { ex ->
            posted = JSONObject(ex.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 502 with no response body.
            ex.sendResponseHeaders(502, -1)
            ex.close()
        }
        bare.start()
        try {
            val client = VpnControlClient("http://${InetAddress.getLoopbackAddress().hostAddress}:${bare.address.port}")
            val failed = assertThrows(VpnControlClient.ApiException::class.java) { login(client, "demo-pass") }
            // With no body to read an error code from, the detail falls back to HTTP_ plus the
            // status.
            assertEquals(502 to "HTTP_502", failed.status to failed.detail)
            // The captured request body shows the device uid, name and type that login sends.
            assertEquals("device-uid-0001|Pixel 8|android", listOf("device_uid", "device_name", "device_type").joinToString("|") { posted!!.getString(it) })
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            bare.stop(0)
        }
    }
}
