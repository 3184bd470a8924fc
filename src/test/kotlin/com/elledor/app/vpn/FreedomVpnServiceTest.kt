/*
 * Checks measurePing and the diagnostic HTTP calls against a JDK HttpServer bound to a free
 * loopback port. The /down route sends SIZE bytes, /up records the length of the uploaded body,
 * and /trickle streams 1 KiB chunks until released. Results arrive as events matched by requestId.
 * The requested latch signals that the trickle has started, and release ends it. tearDown counts
 * down release before stopping the server, so the trickle handler's thread can leave its loop.
 */
package com.elledor.app.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class FreedomVpnServiceTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val requested = CountDownLatch(1)
    private val release = CountDownLatch(1)
    /**
     * Volatile because the /up handler writes it on a server thread and the test reads it on its
     * own thread.
     */
    @Volatile private var uploaded = -1
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/down") { ex ->
            ex.sendResponseHeaders(200, SIZE.toLong())
            ex.responseBody.write(ByteArray(SIZE))
            ex.close()
        }
        createContext("/up") { ex ->
            uploaded = ex.requestBody.readBytes().size
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        createContext("/trickle") { ex ->
            ex.sendResponseHeaders(200, 0)
            // Writes fail once the client cancels and drops the connection; runCatching ends the
            // loop quietly, and the exchange is still closed afterwards.
            runCatching {
                do {
                    ex.responseBody.write(ByteArray(1024))
                    ex.responseBody.flush()
                    requested.countDown()
                } while (!release.await(20, TimeUnit.MILLISECONDS))
            }
            ex.close()
        }
    }
    private val base get() = "http://${loopback.hostAddress}:${http.address.port}"

    @Before fun setUp() {
        AppHost.start()
        http.start()
        AppHost.launch()
    }

    @After fun tearDown() {
        release.countDown()
        http.stop(0)
        AppHost.stop()
    }

    private fun result(event: String, id: String): JSONObject {
        AppHost.waitUntil("$event $id") { AppHost.events(event).any { it.getString("requestId") == id } }
        // single() also asserts that each request id gets exactly one result event.
        return AppHost.events(event).single { it.getString("requestId") == id }
    }

    @Test fun pingMeasuresListeningPortAndAnswersBadInputWithoutMs() {
        // The listening socket is never accepted from, but connections still complete through its
        // backlog of 50, so the ping can measure a time.
        ServerSocket(0, 50, loopback).use { listening ->
            AppHost.call("measurePing", "up", loopback.hostAddress, listening.localPort)
            // A blank host and a port of 0 each get a result event without an ms field.
            AppHost.call("measurePing", "blank", " ", listening.localPort)
            AppHost.call("measurePing", "noport", loopback.hostAddress, 0)
            assertTrue(result("vf:pingresult", "up").getLong("ms") >= 0)
            assertFalse(result("vf:pingresult", "blank").has("ms"))
            assertFalse(result("vf:pingresult", "noport").has("ms"))
        }
    }

    @Test fun speedTestCountsDownloadAndUpload() {
        AppHost.call("diagnosticHttp", "down", "$base/down", "GET", 0, 10_000)
        // The fourth argument is the number of bytes to upload; the handler's count shows that
        // 100000 bytes reached the server.
        AppHost.call("diagnosticHttp", "up", "$base/up", "POST", 100_000, 10_000)
        val down = result("vf:diagnostichttpresult", "down")
        assertEquals(SIZE.toLong(), down.getLong("bytes"))
        assertTrue(down.getLong("durationMs") >= 1)
        val up = result("vf:diagnostichttpresult", "up")
        assertEquals(100_000L, up.getLong("bytes"))
        assertTrue(up.getLong("durationMs") >= 1)
        assertEquals(100_000, uploaded)
    }

    @Test fun cancelStopsRunningSpeedTestWithoutBytes() {
        AppHost.call("diagnosticHttp", "slow", "$base/trickle", "GET", 0, 30_000)
        // The test waits until the first chunk has been written, so the cancel hits a transfer
        // that is running.
        AppHost.waitUntil("download running") { requested.count == 0L }
        AppHost.call("cancelDiagnosticHttp", "slow")
        val cancelled = result("vf:diagnostichttpresult", "slow")
        // A cancelled request reports neither bytes nor durationMs.
        assertFalse(cancelled.has("bytes") || cancelled.has("durationMs"))
    }

    private companion object {
        /**
         * Response size for /down in bytes, checked against the reported byte count.
         */
        const val SIZE = 300_000
    }
}
