/*
 * Checks how the bridge call getPersistentDeviceId picks an identifier. While no device id can be
 * read, it serves the trimmed seed that the page passes in. Once Settings.Secure ANDROID_ID holds
 * a value, the id from DeviceIdentity.read wins, and the seed stored earlier is reported by
 * getLegacyDeviceId.
 */
package com.elledor.app

import android.provider.Settings
import com.elledor.core.DeviceIdentity
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }
    @After fun tearDown() = AppHost.stop()

    @Test fun seedServesUntilDeviceIdWinsAndStoredIdTurnsLegacy() {
        // The seed is sent with surrounding spaces and comes back trimmed. Nothing has been
        // replaced yet, so getLegacyDeviceId answers with an empty string.
        assertEquals("page-seed-0001", AppHost.call("getPersistentDeviceId", " page-seed-0001 "))
        assertEquals("", AppHost.call("getLegacyDeviceId"))
        Settings.Secure.putString(AppHost.app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val device = DeviceIdentity.read(AppHost.app)!!
        // Once the device id is readable, any new seed is ignored, and the first stored seed
        // becomes the legacy id.
        assertEquals(device, AppHost.call("getPersistentDeviceId", "page-seed-0002"))
        assertEquals("page-seed-0001", AppHost.call("getLegacyDeviceId"))
        // A second call with yet another seed changes neither answer, so the switch happens once
        // and then holds.
        assertEquals(device, AppHost.call("getPersistentDeviceId", "page-seed-0003"))
        assertEquals("page-seed-0001", AppHost.call("getLegacyDeviceId"))
    }

    @Test fun invalidSeedGivesUuidThatIsKept() {
        val id = AppHost.call("getPersistentDeviceId", "short") as String
        // Round-tripping through UUID.fromString proves the rejected seed was replaced by a UUID
        // in canonical form.
        assertEquals(id, UUID.fromString(id).toString())
        // A 65-character seed is also refused, and the UUID stored by the first call is returned
        // again rather than a new one.
        assertEquals(id, AppHost.call("getPersistentDeviceId", "x".repeat(65)))
    }
}
