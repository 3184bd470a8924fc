/*
 * Runs one time-limited diagnostic recording session at a time around a DiagnosticLogger. attach
 * must supply the logger before start can succeed. start creates the State and arms a deadline
 * coroutine. stop clears the State and then uploads the finished log on the IO scope. The state,
 * logger and deadline job are read and written under lock, while the volatile listener is called
 * outside it and receives STARTED, STOPPED, UPLOADED or ERROR events.
 */
package com.elledor.app.diagnostics

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DiagnosticSessionManager {
    data class State(
        val recording: Boolean,
        val startedAt: Long,
        val stopAt: Long,
        val sessionId: String,
        val filename: String,
    )

    data class Event(
        val state: String,
        val filename: String? = null,
        val message: String? = null,
    )

    /**
     * This is 3 * 60 * 1000 = 180000 ms, which is added to the start time to give stopAt.
     */
    const val LIMIT_MS = 3 * 60 * 1000L

    private var logger: DiagnosticLogger? = null

    private var state: State? = null

    private var deadlineJob: Job? = null

    @Volatile
    private var listener: ((Event) -> Unit)? = null

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only the first call creates a logger, and later calls leave it unchanged. The application
     * context is kept so this singleton does not hold a shorter-lived context.
     */
    fun attach(context: Context) {
        synchronized(lock) {
            if (logger == null) {
                logger = DiagnosticLogger(context.applicationContext)
            }
        }
    }

    /**
     * A listener set while a session is live gets an immediate STARTED event with message
     * RESTORED, so it can catch up on a session that began earlier.
     */
    fun setListener(value: ((Event) -> Unit)?) {
        listener = value
        currentState()?.let {
            value?.invoke(Event("STARTED", it.filename, "RESTORED"))
        }
    }

    /**
     * Expiry is checked here as well as by the deadline job. Once now reaches stopAt, the session
     * is stopped with TIME_LIMIT before state is read again, so an expired session is not returned
     * even if the job has not fired yet.
     */
    fun currentState(now: Long = System.currentTimeMillis()): State? {
        val expired = synchronized(lock) {
            val current = state
            current != null && now >= current.stopAt
        }
        if (expired) {
            stop("TIME_LIMIT")
        }
        return synchronized(lock) { state }
    }

    fun isActive(): Boolean = currentState() != null

    fun start(token: String, now: Long = System.currentTimeMillis()): State {
        require(token.isNotBlank()) { "SESSION_REQUIRED" }
        // If a session is already active, it is returned instead of starting a second one.
        currentState(now)?.let { return it }

        val created = synchronized(lock) {
            // State is checked again under the lock, so concurrent starts create only one State.
            state ?: run {
                val activeLogger = logger
                    ?: throw IllegalStateException("DIAGNOSTIC_MANAGER_NOT_ATTACHED")
                val filename = activeLogger.start(token)
                State(
                    recording = true,
                    startedAt = now,
                    stopAt = now + LIMIT_MS,
                    sessionId = UUID.randomUUID().toString(),
                    filename = filename,
                ).also { state = it }
            }
        }
        scheduleDeadline(created)
        event("LOG_SESSION", "id=${created.sessionId} stopAt=${created.stopAt}")
        listener?.invoke(Event("STARTED", created.filename))
        return created
    }

    fun event(stage: String, detail: String? = null) {
        synchronized(lock) { logger }?.event(stage, detail)
    }

    /**
     * Any reason other than TIME_LIMIT, compared ignoring case, is recorded as MANUAL. For
     * example, "user" becomes MANUAL and "time_limit" becomes TIME_LIMIT.
     */
    fun stop(reason: String) {
        val normalizedReason = reason
            .takeIf { it.equals("TIME_LIMIT", ignoreCase = true) }
            ?.let { "TIME_LIMIT" }
            ?: "MANUAL"
        val finished = synchronized(lock) {
            // When no session is active, the method returns with no event or upload, so a second
            // stop does nothing.
            val current = state ?: return
            val upload = logger?.finish(normalizedReason)
                ?: throw IllegalStateException("ACTIVE_LOG_FILE_MISSING")
            state = null
            deadlineJob?.cancel()
            deadlineJob = null
            Pair(current, upload)
        }
        val stoppedState = finished.first
        val upload = finished.second
        // The listener and the upload run outside the lock, so a slow callback or upload does not
        // block callers waiting on the lock.
        listener?.invoke(Event("STOPPED", stoppedState.filename, normalizedReason))
        scope.launch {
            // An exception from the upload becomes an ERROR event carrying the stopped session's
            // filename instead of propagating out of the coroutine.
            runCatching {
                val activeLogger = checkNotNull(synchronized(lock) { logger })
                activeLogger.upload(upload)
            }
                .onSuccess { result ->
                    if (result.ok) {
                        listener?.invoke(Event("UPLOADED", result.filename))
                    } else {
                        listener?.invoke(Event("ERROR", result.filename, result.error ?: "LOG_UPLOAD_FAILED"))
                    }
                }
                .onFailure { error ->
                    listener?.invoke(Event("ERROR", stoppedState.filename, error.message ?: "LOG_UPLOAD_FAILED"))
                }
        }
    }

    private fun scheduleDeadline(current: State) {
        synchronized(lock) {
            deadlineJob?.cancel()
            deadlineJob = scope.launch {
                // Example: a session started at 1000 has stopAt 181000, so if this runs at 1500 it
                // waits 179500 ms. A stopAt already in the past gives a delay of zero.
                val remaining = (current.stopAt - System.currentTimeMillis()).coerceAtLeast(0)
                delay(remaining)
                // Only stop if the same session is still the active one.
                if (synchronized(lock) { state?.sessionId == current.sessionId }) {
                    stop("TIME_LIMIT")
                }
            }
        }
    }
}
