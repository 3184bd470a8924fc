/*
 * Checks the update flow. On resume, the activity compares the standIn's versionCode with
 * BuildConfig.VERSION_CODE and tells the page to check for an update only when the server's
 * version is higher. startUpdate takes a manifest JSON and downloads the APK to
 * cache/updates/ElleDor.apk, reporting progress and outcomes as "native" events with a type.
 * installDownloadedUpdate verifies the file again and opens the installer through the FileProvider
 * only when package installs are allowed.
 */
package com.elledor.app.update

import android.content.Intent
import android.provider.Settings
import com.elledor.app.BuildConfig
import com.elledor.app.MainActivity
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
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

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }

    @After fun tearDown() = AppHost.stop()

    private val apk get() = File(AppHost.app.cacheDir, "updates/ElleDor.apk")
    private fun manifest() = URL(UpdateChannel.MOBILE.manifestUrl).readText()
    private fun updates(type: String) = AppHost.events("native").filter { it.getString("type") == type }
    private fun waitFor(type: String) = AppHost.waitUntil(type) { updates(type).isNotEmpty() }
    /**
     * Counts how many scripts evaluated in the WebView exactly match the page's update-check call.
     */
    private fun checks() = AppHost.scripts.count { it == "window.ElleDorWebLabUpdate?.check?.();" }
    private fun resume() = AppHost.controller!!.pause().resume()

    @Test fun resumeAsksPageToCheckOnlyForNewerVersion() {
        // The server's newer version is saved, then set equal to the build's version so that no
        // check should run.
        val newer = AppHost.standIn.versionCode
        AppHost.standIn.versionCode = BuildConfig.VERSION_CODE
        AppHost.loadPage()
        resume()
        // The activity's private appScope is read by reflection so the test can wait for its
        // version-check coroutines to finish. Otherwise the zero count could be read before a
        // check had a chance to run.
        val scope = MainActivity::class.java.getDeclaredField("appScope").apply { isAccessible = true }
            .get(AppHost.activity) as CoroutineScope
        AppHost.waitUntil("version checks") { scope.coroutineContext.job.children.none { it.isActive } }
        assertEquals(0, checks())
        AppHost.standIn.versionCode = newer
        resume()
        // With the newer version restored, the next resume must trigger exactly one check.
        AppHost.waitUntil("update check") { checks() == 1 }
    }

    @Test fun downloadedUpdateIsVerifiedAndOpenedOnlyWithInstallPermission() {
        AppHost.call("startUpdate", manifest())
        waitFor("downloaded")
        val last = updates("progress").last()
        // The last progress event must report the full APK size and 100 percent, and the file on
        // disk must equal the served bytes.
        assertEquals(AppHost.standIn.apk.size.toLong(), last.getLong("bytesDownloaded"))
        assertEquals(100, last.getInt("percent"))
        assertTrue(AppHost.standIn.apk.contentEquals(apk.readBytes()))

        AppHost.call("installDownloadedUpdate")
        waitFor("install_permission_required")
        // Without install permission, the app opens the unknown-app-sources settings screen
        // instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(AppHost.app).nextStartedActivity.action)

        shadowOf(AppHost.app.packageManager).setCanRequestPackageInstalls(true)
        AppHost.call("installDownloadedUpdate")
        waitFor("installer_opened")
        val installer = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI under the app's fileprovider authority, never a
        // file path.
        assertEquals("content://com.elledor.app.fileprovider/updates/ElleDor.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)

        // Overwriting the APK makes it fail verification, so installing reports an error and
        // starts no activity.
        apk.writeBytes(ByteArray(8))
        AppHost.call("installDownloadedUpdate")
        waitFor("error")
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
    }

    @Test fun anotherReleaseIsDownloadedAnewAndWrongChecksumEndsInError() {
        AppHost.call("startUpdate", manifest())
        waitFor("downloaded")
        // The test waits for the first download job to end so that the second startUpdate does not
        // overlap it.
        AppHost.waitUntil("download end") { AppHost.activity.updateDownloadJob?.isActive != true }
        // A manifest whose sha256 the served bytes do not match forces a new download. The
        // download ends in an error, no second downloaded event is sent, and the APK file is
        // removed.
        AppHost.call("startUpdate", JSONObject(manifest()).put("sha256", "0".repeat(64)).toString())
        waitFor("error")
        assertEquals(1, updates("downloaded").size)
        assertFalse(apk.exists())
    }
}
