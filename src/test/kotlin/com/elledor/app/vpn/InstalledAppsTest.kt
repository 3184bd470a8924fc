/*
 * Checks how the app reports installed apps to its page and serves their icons, under Robolectric
 * through AppHost. Each test starts the host, installs two fake packages into the shadow package
 * manager and only then launches the app, so both packages already exist when the app runs. Notes
 * has a launcher activity and Sync does not. The first test asks the page bridge for the list and
 * reads the resulting event. The second calls the WebView client's request interception directly
 * for the icon host, so no network is used.
 */
package com.elledor.app.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class InstalledAppsTest {
    @Before fun setUp() {
        AppHost.start()
        install("org.example.notes", "Notes", launchable = true)
        install("org.example.sync", "Sync", launchable = false)
        AppHost.launch()
    }

    @After fun tearDown() = AppHost.stop()

    /**
     * Registers the package with its label as nonLocalizedLabel and a blue ColorDrawable icon.
     * Only launchable packages also get an activity with a MAIN/LAUNCHER intent filter, and the
     * first test's expected list depends on that.
     */
    private fun install(pkg: String, label: String, launchable: Boolean) {
        val pm = shadowOf(AppHost.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        if (!launchable) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun icon(pkg: String) = shadowOf(AppHost.webView).webViewClient
        .shouldInterceptRequest(AppHost.webView, AppHost.request("https://elledor.icons/$pkg"))

    @Test fun requestInstalledAppsListsLaunchableAppsOtherThanThisOne() {
        AppHost.call("requestInstalledApps")
        AppHost.waitUntil("installed apps") { AppHost.events("vf:installedapps").isNotEmpty() }
        val detail = AppHost.events("vf:installedapps").single()
        // Only Notes is listed: Sync is installed but has no launcher filter.
        assertEquals("""[{"p":"org.example.notes","l":"Notes"}]""", detail.getJSONArray("apps").toString())
    }

    @Test fun iconHostServesPngForInstalledPackageAnd404ForUnknown() {
        val png = icon("org.example.notes")
        assertEquals("image/png", png.mimeType)
        // The blue ColorDrawable comes back encoded as PNG. ISO-8859-1 maps each byte to one char,
        // so the four-byte PNG signature can be compared as a string.
        assertEquals("\u0089PNG", String(png.data.readBytes().copyOf(4), Charsets.ISO_8859_1))
        val missing = icon("org.example.missing")
        assertEquals(404, missing.statusCode)
        // An unknown package still gets a response object, with status 404 and an empty body.
        assertEquals(0, missing.data.readBytes().size)
    }
}
