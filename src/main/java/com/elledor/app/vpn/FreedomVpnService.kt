/*
 * Runs network diagnostics inside a VpnService, started by intents: TCP connect latency probes and
 * timed HTTP download or upload transfers over a non-VPN network. onStartCommand reads the intent
 * extras, counts the work as one operation and launches it on an IO coroutine scope; each result
 * goes back as a broadcast limited to this app's package. The start-id bookkeeping lets the
 * service stop itself only when no operation is still running. The cancelled-id set and the map of
 * live connections are shared between cancel intents, worker coroutines, watchdogs and onDestroy.
 */
package com.elledor.app.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.IBinder
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FreedomVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failing child, such as a probe or a watchdog, from cancelling its
     * siblings or the scope. The IO dispatcher is used because every socket and HTTP call here
     * blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards both activeOperations and latestStartId. stopSelf(id) stops the service only if id is
     * the newest start, so the highest id seen must be kept with the running count.
     */
    private val lifecycleLock = Any()
    private var activeOperations = 0
    private var latestStartId = 0

    /**
     * Keeps the maximum start id ever seen. synchronized is reentrant, so calling this while
     * beginOperation already holds the lock is fine.
     */
    private fun noteStart(startId: Int) {
        synchronized(lifecycleLock) { latestStartId = maxOf(latestStartId, startId) }
    }

    // The start id is noted together with the count, so an operation finishing meanwhile never
    // stops the service with the id of a start whose operation has not yet begun.
    private fun beginOperation(startId: Int) {
        synchronized(lifecycleLock) { activeOperations += 1; noteStart(startId) }
    }

    /**
     * Decrements the count, clamped at zero, and yields the newest start id only when the count
     * reaches zero; stopSelf is called outside the lock. Example: pings with ids 1 and 2 run; the
     * first finishes with count 1 and no stop; the second finishes with count 0 and calls
     * stopSelf(2).
     */
    private fun finishOperation() {
        val stopId = synchronized(lifecycleLock) {
            activeOperations = (activeOperations - 1).coerceAtLeast(0)
            latestStartId.takeIf { activeOperations == 0 }
        }
        if (stopId != null) stopSelf(stopId)
    }

    /**
     * Used for intents that start no work. If an operation is still running, nothing stops now;
     * the later finishOperation stops the service with this recorded id.
     */
    private fun stopIfIdle(startId: Int) {
        noteStart(startId)
        val stopId = synchronized(lifecycleLock) { latestStartId.takeIf { activeOperations == 0 } }
        if (stopId != null) stopSelf(stopId)
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service just to
     * redeliver a null intent. Without a request id there is nowhere to send a result, so the
     * service only stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestId = intent?.getStringExtra(EXTRA_REQUEST_ID)
        if (intent == null || requestId == null) {
            stopIfIdle(startId)
            return START_NOT_STICKY
        }
        if (intent.action == ACTION_HTTP_CANCEL) {
            // Marks the id so the transfer loops abort with DIAGNOSTIC_CANCELLED. Disconnecting
            // unblocks a read or write in progress. A request that has not registered its
            // connection yet is caught by the check at the top of directHttp.
            cancelledHttpRequests.add(requestId)
            activeHttpConnections.remove(requestId)?.let { connection -> runCatching { connection.disconnect() } }
            stopIfIdle(startId)
            return START_NOT_STICKY
        }
        if (intent.action == ACTION_HTTP) {
            val rawUrl = intent.getStringExtra(EXTRA_URL)
            val method = intent.getStringExtra(EXTRA_METHOD) ?: "GET"
            val uploadBytes = intent.getIntExtra(EXTRA_UPLOAD_BYTES, 0)
            val maxDurationMs = intent.getIntExtra(EXTRA_MAX_DURATION_MS, DEFAULT_TRANSFER_DURATION_MS)
            // A cancel that came after an earlier request with this id had ended no longer applies.
            cancelledHttpRequests.remove(requestId)
            beginOperation(startId)
            scope.launch {
                try {
                    // runCatching turns any failure into a null result: bad scheme, no non-VPN
                    // network, non-2xx status or cancellation. A null result is broadcast without
                    // byte and duration extras.
                    val result = runCatching { directHttp(requestId, rawUrl.orEmpty(), method, uploadBytes, maxDurationMs) }
                    broadcastHttpResult(requestId, result.getOrNull())
                } finally {
                    // Cleanup runs on every outcome, and finishOperation comes last so the service
                    // cannot stop before the broadcast is sent.
                    activeHttpConnections.remove(requestId)
                    cancelledHttpRequests.remove(requestId)
                    finishOperation()
                }
            }
            return START_NOT_STICKY
        }
        if (intent.action != ACTION_PING) {
            stopIfIdle(startId)
            return START_NOT_STICKY
        }
        val host = intent.getStringExtra(EXTRA_HOST)
        val port = intent.getIntExtra(EXTRA_PORT, -1)
        val timeoutMs = intent.getIntExtra(EXTRA_TIMEOUT_MS, DEFAULT_TIMEOUT_MS)
        if (host.isNullOrBlank() || port <= 0) {
            // A missing host or a non-positive port is answered at once, with no latency extra.
            broadcastResult(requestId, null)
            stopIfIdle(startId)
            return START_NOT_STICKY
        }
        beginOperation(startId)
        scope.launch {
            try {
                val latency = runCatching { medianLatencyMs(host, port, timeoutMs) }.getOrNull()
                broadcastResult(requestId, latency)
            } finally {
                finishOperation()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs three probes in parallel, drops the failed (null) ones, sorts the rest and takes the
     * middle index. Examples: [40, 55, 90] gives index 1, which is 55. [40, 55] also gives index
     * 1, the upper value 55. With no samples, getOrNull(0) returns null.
     */
    private suspend fun medianLatencyMs(host: String, port: Int, timeoutMs: Int): Long? {
        val samples = listOf(
            scope.async { probeOnce(host, port, timeoutMs) },
            scope.async { probeOnce(host, port, timeoutMs) },
            scope.async { probeOnce(host, port, timeoutMs) },
        ).awaitAll().filterNotNull().sorted()
        return samples.getOrNull(samples.size / 2)
    }

    private fun probeOnce(host: String, port: Int, timeoutMs: Int): Long? {
        // The clock starts before the InetSocketAddress is built, and that constructor resolves
        // the host name, so DNS lookup time is included in the latency.
        val socket = Socket()
        val startedAt = System.nanoTime()
        return try {
            // protect keeps this socket out of the VPN tunnel so the direct path is measured; any
            // exception it throws is ignored.
            runCatching { protect(socket) }
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            elapsedMs(startedAt)
        } catch (_: ConnectException) {
            // A refused connection still means the host answered, so the round trip counts.
            elapsedMs(startedAt)
        } catch (_: SocketTimeoutException) {
            // A connect timeout, or any other failure such as an unknown host, yields no sample.
            null
        } catch (_: Exception) {
            null
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    private fun elapsedMs(startedAt: Long): Long = (System.nanoTime() - startedAt) / 1_000_000

    /**
     * Written from onStartCommand and read by the IO workers, so it must be a concurrent set.
     */
    private val cancelledHttpRequests = ConcurrentHashMap.newKeySet<String>()

    @Throws(IOException::class)
    private fun directHttp(
        requestId: String,
        rawUrl: String,
        method: String,
        uploadBytes: Int,
        maxDurationMs: Int,
    ): Pair<Long, Long> {
        // Any other scheme throws IllegalArgumentException. This includes the empty string
        // substituted for a missing URL.
        require(rawUrl.startsWith("http://") || rawUrl.startsWith("https://"))
        if (requestId in cancelledHttpRequests) error("DIAGNOSTIC_CANCELLED")
        val safeMethod = method.uppercase(Locale.ROOT)
        // Example: 500 becomes 1,000 and 120,000 becomes 60,000.
        val timeoutMs = maxDurationMs.coerceIn(1_000, 60_000)
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // Picks the first network with internet access and the NOT_VPN capability, so the transfer
        // bypasses the tunnel. If none exists, the request fails.
        val network = connectivity.allNetworks.firstOrNull { candidate ->
            val capabilities = connectivity.getNetworkCapabilities(candidate)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } ?: error("NON_VPN_NETWORK_UNAVAILABLE")
        val connection = network.openConnection(URL(rawUrl)) as HttpURLConnection
        // The connection is registered before any I/O, so a cancel intent or the watchdog can find
        // and disconnect it.
        activeHttpConnections[requestId] = connection
        try {
            // These fixed limits apply to connecting and to the response headers, separately from
            // timeoutMs.
            connection.connectTimeout = 4_000
            connection.readTimeout = 5_000
            connection.useCaches = false
            connection.requestMethod = safeMethod
            connection.setRequestProperty("Cache-Control", "no-store")
            // Asking for identity encoding means the counted bytes are the body as transferred,
            // not a decompressed size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            return if (safeMethod != "POST") {
                // Reading responseCode sends the request; a non-2xx status fails with a message
                // such as HTTP_404.
                check(connection.responseCode in 200..299) { "HTTP_${connection.responseCode}" }
                val input = connection.inputStream
                var total = 0L
                val buffer = ByteArray(128 * 1024)
                val startedAt = System.nanoTime()
                // The identity check makes the watchdog disconnect only the connection it was
                // started for, not a later one registered under the same id.
                val watchdog = scope.launch {
                    delay(timeoutMs.toLong())
                    if (activeHttpConnections[requestId] === connection) runCatching { connection.disconnect() }
                }
                try {
                    input.use { stream ->
                        while (true) {
                            if (requestId in cancelledHttpRequests) error("DIAGNOSTIC_CANCELLED")
                            val elapsed = elapsedMs(startedAt)
                            if (elapsed >= timeoutMs) break
                            // The read timeout shrinks to the time left, capped at 5 s. Example:
                            // with a 30,000 ms limit and 28,500 ms elapsed, it becomes 1,500 ms.
                            // The lower bound of 1 avoids 0, which means an infinite timeout.
                            connection.readTimeout = (timeoutMs - elapsed).coerceIn(1, 5_000).toInt()
                            val read = try {
                                stream.read(buffer)
                            } catch (error: SocketTimeoutException) {
                                // A read timeout after some data ends the measurement normally;
                                // before any data it is a failure.
                                if (total > 0) break
                                throw error
                            }
                            if (read < 0) break
                            total += read.toLong()
                        }
                    }
                } catch (error: Exception) {
                    // Once the time limit has passed the watchdog drops the connection; data read so far still counts.
                    if (requestId in cancelledHttpRequests || elapsedMs(startedAt) < timeoutMs || total <= 0) throw error
                } finally {
                    watchdog.cancel()
                }
                // The duration is clamped to between 1 ms and timeoutMs, so an overrunning read
                // does not lengthen it and it is never zero.
                total to elapsedMs(startedAt).coerceAtMost(timeoutMs.toLong()).coerceAtLeast(1)
            } else {
                // A POST needs a positive upload size, otherwise the request fails.
                require(uploadBytes > 0)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                // Chunked streaming sends the body without buffering it whole and without needing
                // a Content-Length.
                connection.setChunkedStreamingMode(64 * 1024)
                val output = connection.outputStream
                var total = 0L
                val buffer = ByteArray(64 * 1024)
                val startedAt = System.nanoTime()
                var timedOut = false
                val watchdog = scope.launch {
                    delay(timeoutMs.toLong())
                    if (activeHttpConnections[requestId] === connection) runCatching { connection.disconnect() }
                }
                try {
                    output.use { stream ->
                        while (total < uploadBytes) {
                            if (requestId in cancelledHttpRequests) error("DIAGNOSTIC_CANCELLED")
                            if (elapsedMs(startedAt) >= timeoutMs) { timedOut = true; break }
                            // The last chunk is trimmed. Example: 150,000 bytes are sent as
                            // 65,536, then 65,536, then 18,928.
                            val count = minOf(buffer.size.toLong(), uploadBytes - total).toInt()
                            stream.write(buffer, 0, count)
                            total += count
                        }
                        // After a timeout the rest of the body is abandoned, so it is not flushed.
                        if (!timedOut) stream.flush()
                    }
                } catch (error: Exception) {
                    // Once the time limit has passed the watchdog drops the connection; data sent so far still counts.
                    if (requestId in cancelledHttpRequests || elapsedMs(startedAt) < timeoutMs || total <= 0) throw error
                    timedOut = true
                } finally {
                    watchdog.cancel()
                }
                val durationMs = elapsedMs(startedAt).coerceAtMost(timeoutMs.toLong()).coerceAtLeast(1)
                // The response is awaited only for a completed upload. A timed-out upload reports
                // its partial total without a status check.
                if (!timedOut) check(connection.responseCode in 200..299) { "HTTP_${connection.responseCode}" }
                total to durationMs
            }
        } finally {
            // Runs on every exit, including failures before the transfer starts.
            activeHttpConnections.remove(requestId)
            runCatching { connection.disconnect() }
        }
    }

    private fun broadcastResult(requestId: String, latencyMs: Long?) {
        // setPackage limits delivery to this app. A missing EXTRA_MS extra means the probe failed.
        sendBroadcast(Intent(ACTION_PING_RESULT).setPackage(packageName).apply {
            putExtra(EXTRA_REQUEST_ID, requestId)
            latencyMs?.let { putExtra(EXTRA_MS, it) }
        })
    }

    private fun broadcastHttpResult(requestId: String, result: Pair<Long, Long>?) {
        // The bytes and duration extras are present only on success.
        sendBroadcast(Intent(ACTION_HTTP_RESULT).setPackage(packageName).apply {
            putExtra(EXTRA_REQUEST_ID, requestId)
            result?.let {
                putExtra(EXTRA_BYTES, it.first)
                putExtra(EXTRA_DURATION_MS, it.second)
            }
        })
    }
    /**
     * The action strings and extra keys form the intent protocol shared by callers and this
     * service. DEFAULT_TIMEOUT_MS is the connect timeout for each probe.
     * DEFAULT_TRANSFER_DURATION_MS is later clamped to the 1–60 s range.
     */
    companion object {
        const val ACTION_PING = "com.elledor.app.PING"
        const val ACTION_PING_RESULT = "com.elledor.app.PING_RESULT"
        const val ACTION_HTTP = "com.elledor.app.DIAGNOSTIC_HTTP"
        const val ACTION_HTTP_RESULT = "com.elledor.app.DIAGNOSTIC_HTTP_RESULT"

        const val ACTION_HTTP_CANCEL = "com.elledor.app.DIAGNOSTIC_HTTP_CANCEL"
        const val EXTRA_URL = "url"
        const val EXTRA_METHOD = "method"
        const val EXTRA_BYTES = "bytes"
        const val EXTRA_UPLOAD_BYTES = "upload_bytes"
        const val EXTRA_DURATION_MS = "duration_ms"
        const val DEFAULT_TRANSFER_DURATION_MS = 30_000
        const val EXTRA_MAX_DURATION_MS = "max_duration_ms"

        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"
        const val EXTRA_TIMEOUT_MS = "timeout_ms"
        const val EXTRA_MS = "ms"
        const val DEFAULT_TIMEOUT_MS = 1_200
    }

    /**
     * Maps each request id to its live connection. It is read and written by directHttp, the
     * cancel handler, the watchdogs and onDestroy.
     */
    private val activeHttpConnections = ConcurrentHashMap<String, HttpURLConnection>()

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onRevoke() {
        super.onRevoke()
    }

    override fun onDestroy() {
        // Disconnecting first unblocks workers stuck in socket I/O, since cancelling the coroutine
        // scope does not interrupt blocking calls.
        activeHttpConnections.values.forEach { connection -> runCatching { connection.disconnect() } }
        activeHttpConnections.clear()
        cancelledHttpRequests.clear()
        scope.cancel()
        super.onDestroy()
    }
}
