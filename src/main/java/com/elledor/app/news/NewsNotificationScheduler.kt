package com.elledor.app.news

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/** Schedules NewsNotificationJobService through the platform JobScheduler; both jobs need a network. */
internal object NewsNotificationScheduler {
    private const val JOB_PERIODIC = 0x4E5701
    private const val JOB_IMMEDIATE = 0x4E5702
    private const val PERIOD_MS = 15 * 60 * 1000L

    // A pending periodic job is kept as it is, so repeated calls do not restart its period.
    fun ensurePeriodic(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (scheduler.getPendingJob(JOB_PERIODIC) != null) return
        scheduler.schedule(job(context, JOB_PERIODIC).setPeriodic(PERIOD_MS).build())
    }

    fun scheduleImmediate(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        scheduler.schedule(job(context, JOB_IMMEDIATE).build())
    }

    fun cancelAll(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        scheduler.cancel(JOB_PERIODIC)
        scheduler.cancel(JOB_IMMEDIATE)
    }

    private fun job(context: Context, id: Int): JobInfo.Builder =
        JobInfo.Builder(id, ComponentName(context, NewsNotificationJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
}
