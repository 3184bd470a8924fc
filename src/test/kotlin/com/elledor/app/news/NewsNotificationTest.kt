/*
 * Checks the news notification session that syncNewsNotificationSession binds in
 * NewsNotificationStore from a token and an account id. Binding schedules a periodic job, and on a
 * first binding also a one-shot job, both run on demand through JobHost. A run fetches news newer
 * than the stored cursor, posts each item on a channel chosen by its priority and saves the new
 * cursor. An unauthorized fetch ends the session and cancels the jobs.
 */
package com.elledor.app.news

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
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
import stubs.host.JobHost
import stubs.server.StandInHosts

@RunWith(RobolectricTestRunner::class)
class NewsNotificationTest {
    @Before fun setUp() {
        AppHost.start()
        AppHost.launch()
    }

    @After fun tearDown() = AppHost.stop()

    private val app get() = AppHost.app
    private fun jobs() = JobHost.scheduler.allPendingJobs
    /**
     * The one-shot job is the only pending job that is not periodic, and single() fails if there
     * is not exactly one.
     */
    private fun immediate() = jobs().single { !it.isPeriodic }.id
    private fun session() = NewsNotificationStore.load(app)
    private fun news() = AppHost.notifications().filter { it.channelId.startsWith("news") }
    private fun titles() = news().map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()
    /**
     * The default account is 1001. Tests pass a blank token or account 0 to check that invalid
     * sessions are refused.
     */
    private fun sync(token: String = AppHost.token, account: Long = 1001) =
        AppHost.call("syncNewsNotificationSession", token, account)

    @Test fun syncSchedulesJobsAndFirstRunOnlyLearnsCursor() {
        sync()
        assertEquals(listOf(false, true), jobs().map { it.isPeriodic }.sorted())
        // Both jobs are scheduled to need any network connection.
        assertTrue(jobs().all { it.networkType == JobInfo.NETWORK_TYPE_ANY })
        // The first run starts from cursor -1, posts nothing and only records the latest item id,
        // which is 3.
        JobHost.run(immediate())
        assertTrue(news().isEmpty())
        assertEquals(3L, session()!!.cursor)
        // Syncing the same session again adds no new one-shot job, leaving only the periodic job.
        sync()
        assertEquals(listOf(true), jobs().map { it.isPeriodic })
    }

    @Test fun runPostsNewItemsOnTheirChannelsAndAdvancesCursor() {
        sync()
        JobHost.run(immediate())
        AppHost.standIn.addNews("Tips", "Split tunnelling is here.")
        AppHost.standIn.addNews("Outage", "Amsterdam is down.", "CRITICAL")
        // After the one-shot run, only the periodic job is pending, so single() picks it.
        JobHost.run(jobs().single().id)
        val manager = app.getSystemService(NotificationManager::class.java)
        // An item with no priority is posted on a default-importance channel, and a CRITICAL item
        // on a high-importance one.
        assertEquals(
            mapOf("Tips" to NotificationManager.IMPORTANCE_DEFAULT, "Outage" to NotificationManager.IMPORTANCE_HIGH),
            news().associate { it.extras.getString(Notification.EXTRA_TITLE) to manager.getNotificationChannel(it.channelId).importance },
        )
        // The two added items move the cursor from 3 to 5.
        assertEquals(5L, session()!!.cursor)
    }

    @Test fun itemsMarkedReadAreNotPosted() {
        sync()
        // A cursor of 0 makes the run consider every item. Only the two expected titles may be
        // posted; any items the standIn marks as read are left out.
        NewsNotificationStore.saveCursor(app, session()!!, 0)
        JobHost.run(immediate())
        assertEquals(setOf("New server", "Maintenance"), titles())
    }

    @Test fun failedFetchReschedulesAndUnauthorizedEndsSession() {
        sync()
        StandInHosts.setDown("news-api.example", true)
        // A failed fetch returns true so that the job is rescheduled, and it leaves the cursor at
        // -1. The host is restored in finally so that the next run can reach the server.
        val retry = try { JobHost.run(immediate()) } finally { StandInHosts.setDown("news-api.example", false) }
        assertTrue(retry)
        assertEquals(-1L, session()!!.cursor)
        AppHost.standIn.revokeToken(AppHost.token)
        // After the token is revoked, the run returns false, the session is cleared and every
        // pending job is cancelled.
        assertFalse(JobHost.run(immediate()))
        assertNull(session())
        assertTrue(jobs().isEmpty())
    }

    @Test fun refreshAndClearFollowTheSessionAndInvalidSessionsAreIgnored() {
        sync()
        JobHost.run(immediate())
        // While a session exists, refreshing schedules both the one-shot and the periodic job
        // again.
        AppHost.call("refreshNewsNotifications")
        assertEquals(listOf(false, true), jobs().map { it.isPeriodic }.sorted())
        AppHost.call("clearNewsNotificationSession")
        assertNull(session())
        assertTrue(jobs().isEmpty())
        // With no session, refreshing schedules nothing. A blank token and account 0 are both
        // refused without creating a session.
        AppHost.call("refreshNewsNotifications")
        sync(" ")
        sync(account = 0)
        assertNull(session())
        assertTrue(jobs().isEmpty())
    }

    @Test fun storeKeepsCursorForSameAccountOnly() {
        // The first binding reports firstBinding and starts the cursor at -1.
        assertTrue(NewsNotificationStore.bind(app, "t1", 7).firstBinding)
        val first = session()!!
        assertEquals(-1L, first.cursor)
        NewsNotificationStore.saveCursor(app, first, 42)
        // Rebinding the same account with a new token is not a first binding and keeps cursor 42.
        assertFalse(NewsNotificationStore.bind(app, "t2", 7).firstBinding)
        // The job's session was replaced: its cursor and its 401 leave the new one alone.
        NewsNotificationStore.saveCursor(app, first, 50)
        assertFalse(NewsNotificationStore.clearSession(app, first))
        assertEquals(NewsNotificationStore.Session("t2", 7, 42), session())
        // A different account counts as a first binding and resets the cursor to -1.
        assertTrue(NewsNotificationStore.bind(app, "t3", 8).firstBinding)
        assertEquals(-1L, session()!!.cursor)
    }
}
