/*
 * Checks two things. First, auto-connect settings set through the bridge round-trip in the JSON
 * returned by getAutoConnectSettings. Second, a BOOT_COMPLETED broadcast starts MainActivity only
 * when auto start is stored as on, with the boot extra and the new-task flag set, and the page
 * sees bootLaunch as true on its first load only.
 */
package com.elledor.app.autoconnect

import android.content.Intent
import com.elledor.app.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    @Before fun setUp() = AppHost.start()

    @After fun tearDown() = AppHost.stop()

    @Test fun settingsRoundTripThroughBridge() {
        AppHost.launch()
        // Defaults hold only autoStart set to false; mode and favoriteServer appear only once they
        // have been set.
        assertEquals("""{"autoStart":false}""", AppHost.call("getAutoConnectSettings"))
        AppHost.call("setAutoStart", true)
        AppHost.call("setAutoConnectMode", "favorite")
        AppHost.call("setAutoConnectFavoriteServer", "nl-ams-1")
        assertEquals(
            """{"autoStart":true,"mode":"favorite","favoriteServer":"nl-ams-1"}""",
            AppHost.call("getAutoConnectSettings"),
        )
    }

    @Test fun bootLaunchesAppOnlyWithAutoStartAndPageHearsItOnce() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        AppHost.app.sendBroadcast(boot)
        // pump() runs the main looper so that the receiver handles the broadcast before the
        // assertion.
        AppHost.pump()
        // With auto start off, the broadcast starts no activity.
        assertNull(shadowOf(AppHost.app).nextStartedActivity)

        // Auto start is turned on directly in AutoConnectStore, not through the bridge.
        AutoConnectStore.setAutoStart(AppHost.app, true)
        AppHost.app.sendBroadcast(boot)
        AppHost.pump()
        val launch = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.getBooleanExtra(MainActivity.EXTRA_BOOT_LAUNCH, false))
        // The launch comes from a receiver, a context outside any activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        AppHost.launch(launch)
        AppHost.loadPage()
        AppHost.loadPage()
        val pageLoads = AppHost.events("vf:appactive").filter { it.getString("source") == "page-loaded" }
        // The boot flag is used up by the first page load; reloading reports false.
        assertEquals(listOf(true, false), pageLoads.map { it.getBoolean("bootLaunch") })
    }
}
