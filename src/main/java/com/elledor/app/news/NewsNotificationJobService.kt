package com.elledor.app.news

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** Fetches news for the stored session off the main thread and posts the unread items. */
class NewsNotificationJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        val session = NewsNotificationStore.load(this) ?: return false
        // Started lazily so the job is registered before it can finish and unregister itself.
        val work = scope.launch(start = CoroutineStart.LAZY) {
            val result = NewsNotificationClient.fetch(session.token, session.cursor)
            // A job stopped during the blocking fetch neither posts nor stores anything.
            ensureActive()
            val reschedule = when (result) {
                is NewsNotificationClient.Result.Success -> {
                    result.items.filterNot { it.read }.forEach { item ->
                        NewsNotificationController.show(this@NewsNotificationJobService, item)
                    }
                    NewsNotificationStore.saveCursor(this@NewsNotificationJobService, session, result.cursor)
                    false
                }
                NewsNotificationClient.Result.Unauthorized -> {
                    // A session replaced while fetching keeps its jobs.
                    if (NewsNotificationStore.clearSession(this@NewsNotificationJobService, session)) {
                        NewsNotificationScheduler.cancelAll(this@NewsNotificationJobService)
                    }
                    false
                }
                is NewsNotificationClient.Result.Retry -> true
            }
            running.remove(params.jobId, coroutineContext.job)
            jobFinished(params, reschedule)
        }
        running[params.jobId] = work
        work.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.cancel()
        return true
    }
}
