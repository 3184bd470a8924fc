/*
 * Reads a channel's update manifest, downloads the APK it names, verifies it and hands it to the
 * system installer. checkVersion turns the manifest JSON into a RemoteVersion. downloadApk then
 * ranks the mirrors with a short parallel Range probe and tries them fastest first, with the
 * manifest's apkUrl last. It keeps the first copy whose SHA-256 matches. Downloads share one mutex
 * and one cache directory. requestInstall passes the finished file to the package installer
 * through a FileProvider URI, or opens the unknown-sources settings screen when installs are not
 * yet allowed.
 */
package com.elledor.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.elledor.app.core.config.AppConstants
import com.elledor.app.vpn.FreedomVpnService
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateManager {
    /**
     * The probe reads at most 512 KiB (524288 bytes). A mirror that yields fewer than 64 KiB
     * (65536 bytes) is not ranked, and that minimum also sizes the probe buffer.
     */
    private const val MIRROR_PROBE_BYTES = 512 * 1024
    private const val MIRROR_PROBE_MIN_BYTES = 64 * 1024
    private const val MIRROR_PROBE_CONNECT_TIMEOUT_MS = 3_000
    private const val MIRROR_PROBE_READ_TIMEOUT_MS = 5_000
    /**
     * Serializes downloadApk calls. Every call deletes and rewrites the same .part files and final
     * APK in one directory, so a second caller waits instead of overlapping.
     */
    private val downloadMutex = Mutex()

    private data class MirrorProbe(val url: String, val bytesPerSecond: Long)

    /**
     * Runs on the IO dispatcher. Throws on a non-2xx response, on malformed JSON, and on a missing
     * versionName, versionCode or apkUrl, because getString and getInt throw JSONException for
     * those.
     */
    suspend fun checkVersion(channel: UpdateChannel = UpdateChannel.MOBILE): RemoteVersion = withContext(Dispatchers.IO) {
        // The TV manifest gets a timestamp parameter to bypass intermediate caches.
        val requestUrl = if (channel == UpdateChannel.TV) {
            "${channel.manifestUrl}?t=${System.currentTimeMillis()}"
        } else {
            channel.manifestUrl
        }
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = AppConstants.UPDATE_CONNECT_TIMEOUT_MS
            readTimeout = AppConstants.UPDATE_READ_TIMEOUT_MS
            requestMethod = "GET"
            useCaches = false
        }
        try {
            val responseCode = connection.responseCode
            check(responseCode in 200..299) { "Version server returned HTTP ${connection.responseCode}" }
            val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            // Each mirror entry is trimmed, non-string slots become "", and entries the channel
            // rejects are dropped before duplicates are removed. A missing array gives an empty
            // list.
            val mirrors = json.optJSONArray("mirrors")?.let { array ->
                (0 until array.length())
                    .map { array.optString(it, "").trim() }
                    .filter { channel.accepts(it) }
                    .distinct()
            }.orEmpty()
            RemoteVersion(
                versionName = json.getString("versionName"),
                versionCode = json.getInt("versionCode"),
                apkUrl = if (channel == UpdateChannel.TV) {
                    // A blank or absent immutableApkUrl falls back to apkUrl.
                    json.optString("immutableApkUrl").ifBlank { json.getString("apkUrl") }
                } else {
                    // The hash is lowercased and the size is clamped to zero or more. A missing
                    // hash becomes "" and downloadApk later rejects it; a size of 0 means unknown
                    // to the checks below.
                    json.getString("apkUrl")
                },
                sha256 = json.optString("sha256").trim().lowercase(Locale.ROOT),
                sizeBytes = json.optLong("sizeBytes").coerceAtLeast(0L),
                mirrors = mirrors,
                channel = channel
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns cacheDir/updates/<apkName> only after a source has passed both the size checks and
     * the SHA-256 check. Otherwise it throws with the last source's error.
     */
    suspend fun downloadApk(
        context: Context,
        remote: RemoteVersion,
        onProgress: suspend (DownloadProgress) -> Unit
    ): File = withContext(Dispatchers.IO) {
        downloadMutex.withLock {
            val updateFileName = remote.channel.apkName
            // These preconditions run before any cached file is deleted, so a bad manifest leaves
            // the previous download in place.
            check(remote.sha256.isNotBlank()) { "Сервер не передал SHA-256 файла обновления." }
            check(remote.channel.accepts(remote.apkUrl)) { "version.json указывает не на $updateFileName." }
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, updateFileName)
            // Removes .part files left by interrupted runs and the previous APK, so no stale file
            // sits under the final name if every source fails.
            dir.listFiles { _, name -> name.startsWith("$updateFileName.part") }?.forEach(File::delete)
            apk.delete()

            // Fastest mirrors first, the main server last.
            var lastError: Throwable? = null
            // Mirrors that fail the probe are left out entirely. distinct keeps the first
            // occurrence, so an apkUrl that is also a fast mirror is tried once, at its ranked
            // position.
            val sourceUrls = (rankedMirrorUrls(remote) + remote.apkUrl).distinct()
            for (url in sourceUrls) {
                // The nanoTime suffix gives each attempt its own partial file.
                val partial = File(dir, "$updateFileName.part.${System.nanoTime()}")
                try {
                    downloadOne(url, partial, remote, onProgress)
                    check(sha256(partial).equals(remote.sha256, ignoreCase = true)) {
                        "Проверка целостности не пройдена для $url."
                    }
                    // When rename fails, the file is copied over the target and the partial file
                    // is deleted.
                    if (!partial.renameTo(apk)) {
                        partial.copyTo(apk, overwrite = true)
                        partial.delete()
                    }
                    return@withLock apk
                } catch (error: Throwable) {
                    lastError = error
                    partial.delete()
                    currentCoroutineContext().ensureActive()
                }
            }
            throw IllegalStateException("Не удалось скачать RELEASE APK ни с одного зеркала и с основного сервера: ${lastError?.message ?: "unknown error"}")
        }
    }

    /**
     * Probes every mirror concurrently and waits for all of them. probeMirror blocks, so the
     * probes run on the caller's dispatcher (IO when called from downloadApk), and the ranking
     * takes as long as the slowest probe's timeouts allow.
     */
    private suspend fun rankedMirrorUrls(remote: RemoteVersion): List<String> = coroutineScope {
        remote.mirrors
            .distinct()
            .map { mirror ->
                async { probeMirror(mirror, remote.sizeBytes) }
            }
            .awaitAll()
            .filterNotNull()
            .sortedByDescending { it.bytesPerSecond }
            .map { it.url }
    }

    // Measures mirror throughput by reading the start of the file through a Range request.
    private fun probeMirror(url: String, expectedSize: Long): MirrorProbe? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = MIRROR_PROBE_CONNECT_TIMEOUT_MS
            readTimeout = MIRROR_PROBE_READ_TIMEOUT_MS
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
            // Asks for bytes 0-524287 so throughput is measured on the first 512 KiB only.
            setRequestProperty("Range", "bytes=0-${MIRROR_PROBE_BYTES - 1}")
        }
        return try {
            val startedAt = SystemClock.elapsedRealtime()
            // A server that ignores Range and answers 200 is not ranked.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                null
            } else {
                val range = connection.getHeaderField("Content-Range").orEmpty()
                // For "bytes 0-524287/1048576" the total is 1048576. When the expected size is
                // known, it must equal this total. When the size is 0, any total passes, even an
                // unparsable one.
                val total = range.substringAfterLast('/', "").toLongOrNull()
                if (!range.startsWith("bytes 0-") || (expectedSize > 0 && total != expectedSize)) {
                    null
                } else {
                    var probed = 0
                    val buffer = ByteArray(MIRROR_PROBE_MIN_BYTES)
                    connection.inputStream.use { input ->
                        while (probed < MIRROR_PROBE_BYTES) {
                            val read = input.read(
                                buffer,
                                0,
                                minOf(buffer.size, MIRROR_PROBE_BYTES - probed)
                            )
                            if (read < 0) break
                            probed += read
                        }
                    }
                    // A response shorter than 64 KiB, such as a truncated file, gives too little
                    // data to rank, so the mirror is dropped.
                    if (probed < MIRROR_PROBE_MIN_BYTES) {
                        null
                    } else {
                        // Elapsed time is at least 1 ms so the division is never by zero. For
                        // example, 524288 bytes in 400 ms gives 524288*1000/400 = 1310720 bytes
                        // per second.
                        val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L)
                        MirrorProbe(url, probed * 1_000L / elapsed)
                    }
                }
            }
        } catch (_: Exception) {
            // Any connection or parse error excludes the mirror instead of failing the download.
            null
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun downloadOne(
        downloadUrl: String,
        partial: File,
        remote: RemoteVersion,
        onProgress: suspend (DownloadProgress) -> Unit
    ) {
        val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = AppConstants.UPDATE_CONNECT_TIMEOUT_MS
            readTimeout = AppConstants.UPDATE_DOWNLOAD_TIMEOUT_MS
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val responseCode = connection.responseCode
            check(responseCode in 200..299) { "APK server returned HTTP ${connection.responseCode}: $downloadUrl" }
            // contentLengthLong is -1 when the server sends no length, and the clamp turns that
            // into 0 (unknown).
            val totalBytes = connection.contentLengthLong.coerceAtLeast(0)
            // Passes when either size is unknown. A known mismatch fails before any body bytes are
            // read, so the caller moves on to the next source.
            check(remote.sizeBytes <= 0 || totalBytes <= 0 || totalBytes == remote.sizeBytes.coerceAtLeast(0)) {
                "Размер RELEASE на зеркале не совпадает: $totalBytes != ${remote.sizeBytes}"
            }
            // The manifest size is preferred, and the server's length is the fallback for progress
            // and for the completeness check.
            val expectedBytes = remote.sizeBytes
                .takeIf { it > 0 }
                ?: totalBytes
            var bytesRead = 0L
            val startedAt = SystemClock.elapsedRealtime()
            val buffer = ByteArray(32 * 1024)
            connection.inputStream.use { input ->
                partial.outputStream().buffered().use { output ->
                    while (true) {
                        // Checked once per chunk, so cancellation stops between reads, and use
                        // still closes both streams.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytesRead += read
                        val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L)
                        // Fires after every chunk of up to 32 KiB with the average speed since the
                        // start. For example, 3000000 bytes after 1500 ms reports 2000000 bytes
                        // per second.
                        onProgress(
                            DownloadProgress(
                                bytesRead = bytesRead,
                                totalBytes = expectedBytes,
                                bytesPerSecond = bytesRead * 1000L / elapsed
                            )
                        )
                    }
                }
            }
            // When no size is known, any length is accepted, and only the caller's hash check
            // guards the result.
            check(expectedBytes <= 0 || bytesRead == expectedBytes) {
                "APK download incomplete: $bytesRead of $expectedBytes bytes"
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any read error yields false instead of throwing. The expected value is trimmed and compared
     * case-insensitively.
     */
    fun verifySha256(file: File, expectedHex: String): Boolean = runCatching {
        sha256(file).equals(expectedHex.trim(), ignoreCase = true)
    }.getOrDefault(false)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, the same form checkVersion stores.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Any exception from stopService is discarded.
     */
    fun stopVpnSafely(context: Context) {
        runCatching {
            context.stopService(Intent(context, FreedomVpnService::class.java))
        }
    }

    fun requestInstall(context: Context, apkFile: File): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Returns false after opening the settings screen, so the caller has to call again
            // once the user has allowed installs.
            return false
        }
        // FileProvider throws IllegalArgumentException if no provider with this authority covers
        // the file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
