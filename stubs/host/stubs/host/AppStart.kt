// The start: runs MainActivity in Robolectric beside the control-API stand-in, calls the bridge
// methods listed in the file named by -Dcalls (one JSON array a line: the method's name, then its
// arguments; $TOKEN is a session token of the stand-in) and prints, in order, each script the
// activity evaluates in the WebView and each notification it posts. See README.md.
package stubs.host

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var printedScripts = 0
    private val shown = HashMap<Int, String>()

    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: error("Name the bridge calls with -Dcalls=<file>")).readLines()
        val settle = System.getProperty("settle")?.toLong() ?: 6_000L
        AppHost.start()
        try {
            AppHost.launch()
            val page = AppHost.loadPage()
            println("page ${AppHost.PAGE_URL}: ${page?.mimeType}, ${page?.data?.readBytes()?.size} bytes")
            AppHost.runFor(settle, ::printNew)
            calls.filter { it.isNotBlank() }.forEach { line ->
                println("call $line")
                val result = AppHost.callLine(line)
                if (result != null && result != Unit) println("  returned $result")
                AppHost.runFor(settle, ::printNew)
            }
            AppHost.controller!!.pause().stop().destroy()
            AppHost.runFor(500, ::printNew)
        } finally {
            AppHost.stop()
        }
    }

    private fun printNew() {
        AppHost.scripts.drop(printedScripts).forEach { println("script $it") }
        printedScripts = AppHost.scripts.size
        val manager = AppHost.app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).activeNotifications.forEach { posted ->
            val extras = posted.notification.extras
            val text = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            val id = posted.id
            if (shown[id] != text) println("notification $text")
            shown[id] = text
        }
    }
}
