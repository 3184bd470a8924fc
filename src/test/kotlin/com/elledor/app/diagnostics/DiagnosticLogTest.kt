/*
 * Checks the diagnostic log lifecycle, which the app reports as vf:diagnosticlog events whose
 * state is STARTED, STOPPED, ERROR or UPLOADED. A log needs a non-blank token to start. Events
 * recorded from the page are filtered by stage. Stopping, whether manual or by the time limit,
 * writes a LOG_STOP line and uploads the file. uploaded() waits for the UPLOADED event and returns
 * the text the standIn received under that event's filename.
 */
package com.elledor.app.diagnostics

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
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }
    @After fun tearDown() = AppHost.stop()

    private fun logEvents(state: String): List<JSONObject> =
        AppHost.events("vf:diagnosticlog").filter { it.getString("state") == state }

    private fun uploaded(): String {
        AppHost.waitUntil("log upload") { logEvents("UPLOADED").isNotEmpty() }
        return AppHost.standIn.uploadedLogs.getValue(logEvents("UPLOADED").single().getString("filename"))
    }

    @Test fun logKeepsAllowedStagesAndUploadsOnStop() {
        assertEquals(true, AppHost.call("startDiagnosticLog", AppHost.token))
        val name = logEvents("STARTED").single().getString("filename")
        AppHost.call("recordDiagnosticEvent", "PING_UI", "ping tapped")
        // A VPN_STATE event sent from the page is not kept, so its text never reaches the uploaded
        // log.
        AppHost.call("recordDiagnosticEvent", "VPN_STATE", "forged")
        // An empty stop reason is logged as MANUAL, and the STOPPED event names the same file as
        // STARTED.
        AppHost.call("stopDiagnosticLog", "")
        assertEquals(name, logEvents("STOPPED").single().getString("filename"))
        assertEquals(false, AppHost.call("isDiagnosticLogActive"))
        val log = uploaded()
        assertTrue(log.contains("PING_UI | ping tapped"))
        assertFalse(log.contains("forged"))
        assertTrue(log.contains("LOG_STOP reason=MANUAL"))
    }

    @Test fun blankTokenIsRefusedAndTimeLimitStopsTheLog() {
        // A blank token is refused with a SESSION_REQUIRED error event, and no log starts.
        assertEquals(false, AppHost.call("startDiagnosticLog", " "))
        assertEquals("SESSION_REQUIRED", logEvents("ERROR").single().getString("message"))
        AppHost.call("startDiagnosticLog", AppHost.token)
        // Asking for the state at a moment LIMIT_MS from now returns null. After the looper is
        // pumped, the log is reported stopped with the message TIME_LIMIT and is uploaded.
        assertNull(DiagnosticSessionManager.currentState(System.currentTimeMillis() + DiagnosticSessionManager.LIMIT_MS))
        AppHost.pump()
        assertEquals("TIME_LIMIT", logEvents("STOPPED").single().getString("message"))
        assertTrue(uploaded().contains("LOG_STOP reason=TIME_LIMIT"))
    }
}
