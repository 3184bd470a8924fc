/*
 * Drives MainActivity through AppHost under Robolectric. It checks that the WebView loads PAGE_URL
 * with the ElleDorAndroid interface attached, and that the page is served from the bundled
 * index.html asset. It also checks that a status notification carries the VPN icon, that back
 * presses follow the page history, and that lifecycle, network and haptic calls reach the page or
 * the device. setUp only starts the host, so each test can launch the activity with its own
 * intent.
 */
package com.elledor.app

import android.content.Intent
import android.net.ConnectivityManager
import android.os.VibrationEffect
import android.os.VibratorManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    @Test fun servesPageWithBridgeAndPostsStatusNotification() {
        AppHost.launch()
        assertEquals(AppHost.PAGE_URL, shadowOf(AppHost.webView).lastLoadedUrl)
        assertNotNull(shadowOf(AppHost.webView).getJavascriptInterface("ElleDorAndroid"))
        val page = AppHost.loadPage()!!
        assertEquals("text/html", page.mimeType)
        // The served bytes are compared with the source asset on disk, read through a path
        // relative to the module directory.
        assertArrayEquals(File("src/main/assets/app/index.html").readBytes(), page.data.readBytes())
        assertNotNull(AppHost.app.getDrawable(R.drawable.ic_vpn_notification))
        // single() requires that exactly one notification is showing after launch.
        val icon = AppHost.notifications().single().smallIcon
        assertEquals(R.drawable.ic_vpn_notification, icon.resId)
        assertNotNull(icon.loadDrawable(AppHost.app))
    }

    @Test fun backGoesThroughPageHistoryAfterLeavingOnce() {
        AppHost.launch()
        val back = AppHost.activity.onBackPressedDispatcher
        // With no page history, the first press must not call goBack. Only the second press, made
        // once history exists, may do so, which the count of 1 checks.
        shadowOf(AppHost.webView).setCanGoBack(false)
        back.onBackPressed()
        shadowOf(AppHost.webView).setCanGoBack(true)
        back.onBackPressed()
        assertEquals(1, shadowOf(AppHost.webView).goBackInvocations)
    }

    @Test fun tellsPageOfLifecycleNetworkAndVibratesOnTick() {
        // The boot-launch extra makes only the first page-loaded event report bootLaunch as true.
        AppHost.launch(Intent(AppHost.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_BOOT_LAUNCH, true))
        AppHost.loadPage()
        AppHost.controller!!.pause()
        AppHost.controller!!.resume()
        AppHost.loadPage()
        val active = AppHost.events("vf:appactive").map { it.getString("source") to it.getBoolean("bootLaunch") }
        // Pausing adds no appactive event, only the single appbackground event. Resuming reports
        // source "resume" with bootLaunch false, and so does the page load that follows.
        assertEquals(listOf("page-loaded" to true, "resume" to false, "page-loaded" to false), active)
        assertEquals(1, AppHost.events("vf:appbackground").size)

        val connectivity = AppHost.app.getSystemService(ConnectivityManager::class.java)
        // Events are counted before the callback fires, because earlier network events may already
        // have been sent. pump() then delivers the event posted from the callback.
        val seen = AppHost.events("vf:networkchange").size
        // single() requires the activity to have registered exactly one network callback.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(connectivity.activeNetwork!!)
        AppHost.pump()
        assertEquals(seen + 1, AppHost.events("vf:networkchange").size)

        AppHost.call("hapticTick")
        val vibrator = AppHost.app.getSystemService(VibratorManager::class.java).defaultVibrator
        // hapticTick must play the predefined click effect, not a custom waveform.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)
    }
}
