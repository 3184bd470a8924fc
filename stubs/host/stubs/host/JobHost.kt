// Runs the app's scheduled jobs as the system would under Robolectric, which only records them:
// the job's service is created and started with the job's parameters and destroyed once it has
// called jobFinished; a one-off job is then no longer pending unless it asked to be rescheduled.
package stubs.host

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PersistableBundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

object JobHost {
    val scheduler: JobScheduler get() = AppHost.app.getSystemService(JobScheduler::class.java)

    /** Runs the pending job [jobId] to its end; true when it asked to be rescheduled. */
    fun run(jobId: Int): Boolean {
        val job = checkNotNull(scheduler.getPendingJob(jobId)) { "Job $jobId is not pending" }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
        val service = controller.get()
        val params = ReflectionHelpers.callConstructor(
            JobParameters::class.java,
            from(IBinder::class.java, null), from(String::class.java, null), from(Int::class.javaPrimitiveType, jobId),
            from(PersistableBundle::class.java, job.extras), from(Bundle::class.java, job.transientExtras),
            from(ClipData::class.java, null), from(Int::class.javaPrimitiveType, 0),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Boolean::class.javaPrimitiveType, false), from(Array<Uri>::class.java, null),
            from(Array<String>::class.java, null), from(Network::class.java, null),
        )
        val working = service.onStartJob(params)
        if (working) AppHost.waitUntil("job $jobId") { shadowOf(service).isJobFinished }
        val reschedule = working && shadowOf(service).isRescheduleNeeded
        if (!job.isPeriodic && !reschedule) scheduler.cancel(jobId)
        controller.destroy()
        return reschedule
    }
}
