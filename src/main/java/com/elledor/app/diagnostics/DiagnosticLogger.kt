/*
 * Records a manually started diagnostic session into its own file and posts that file to the
 * backend once the session is stopped. start opens the file and stores the session token, event
 * appends timestamped lines only while a file is open, and finish writes a stop line, clears both
 * fields and returns a PendingUpload. upload runs on the IO dispatcher outside the lock and sends
 * the file Base64-encoded in JSON, with the token as a bearer credential.
 */
package com.elledor.app.diagnostics

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Ручной user-log. Работает только между Start/Stop и отправляет файл только по Stop. */
class DiagnosticLogger(
    private val context: Context,
    private val baseUrl: String = "https://vpn-service.example",
) {
    /**
     * Non-null exactly while a session is open; isActive, event and finish all key off it.
     */
    private var activeFile: File? = null
    private var sessionToken: String = ""
    private val lock = Any()

    fun isActive(): Boolean = synchronized(lock) { activeFile != null }

    fun start(token: String): String {
        if (token.isBlank()) throw IllegalArgumentException("SESSION_REQUIRED")
        synchronized(lock) {
            // A second start while a session is open returns the existing file name and keeps the
            // earlier token.
            activeFile?.let { return it.name }
            sessionToken = token
            val dir = File(context.filesDir, "diagnostic_logs").apply { mkdirs() }
            val stamp = SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.US).format(Date())
            // Falls back to "device" when the model is blank, then collapses each run of
            // characters other than letters, digits, dot, underscore and dash into one underscore;
            // for example "Pixel 7 Pro" becomes "Pixel_7_Pro".
            val device = Build.MODEL.ifBlank { "device" }.sanitize()
            val file = File(dir, "user_${device}_$stamp.log")
            // Set before the header is written, because appendLocked writes nothing while
            // activeFile is null.
            activeFile = file
            appendLocked(
                "LOG_START app=${context.packageManager.getPackageInfo(context.packageName, 0).versionName} " +
                    "device=${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
            )
            return file.name
        }
    }

    fun event(stage: String, detail: String? = null) {
        synchronized(lock) {
            if (activeFile == null) return
            // Line breaks become spaces so each event stays on one log line, and the detail is cut
            // to 800 characters; a null or blank detail logs only the stage.
            val safe = detail?.replace("\n", " ")?.replace("\r", " ")?.take(800)
            appendLocked(if (safe.isNullOrBlank()) stage else "$stage | $safe")
        }
    }

    data class PendingUpload(val file: File, val token: String, val reason: String)
    data class UploadResult(val ok: Boolean, val filename: String, val error: String?)

    /** Закрывает файл синхронно.
     * Само сетевое API-обращение выполняется отдельно и может завершиться после остановки.
     */
    fun finish(reason: String): PendingUpload? = synchronized(lock) {
        val file = activeFile ?: return null
        /**
         * Must come before activeFile is cleared, or appendLocked would drop the stop line.
         */
        appendLocked("LOG_STOP reason=$reason")
        activeFile = null
        /**
         * The token is captured and wiped inside the lock, so the pending upload keeps it even if
         * a new session starts right after.
         */
        val token = sessionToken
        sessionToken = ""
        PendingUpload(file, token, reason)
    }

    suspend fun upload(pending: PendingUpload): UploadResult = upload(pending.file, pending.token, pending.reason)

    suspend fun stopAndUpload(reason: String): UploadResult? {
        val pending = finish(reason) ?: return null
        return upload(pending)
    }

    private fun appendLocked(text: String) {
        val file = activeFile ?: return
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        file.appendText("$stamp | $text\n", Charsets.UTF_8)
    }

    private suspend fun upload(file: File, token: String, reason: String): UploadResult = withContext(Dispatchers.IO) {
            // A blank token yields a failed result before the file is read or any connection is
            // opened.
            if (token.isBlank()) return@withContext UploadResult(false, file.name, "SESSION_MISSING")
            val body = JSONObject()
                .put("filename", file.name)
                .put("reason", reason)
                .put("content_base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            val conn = (URL("$baseUrl/api/vpn/diagnostics/logs").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 7000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx codes read the error stream, which may be null, leaving the text empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) return@withContext UploadResult(false, file.name, "HTTP_$code:$text")
                val json = JSONObject(text)
                // Success follows the server's ok flag, defaulting to false, and the reported
                // filename falls back to the local one.
                UploadResult(json.optBoolean("ok", false), json.optString("filename", file.name), null)
            } finally {
                conn.disconnect()
            }
    }

    private fun String.sanitize(): String = replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)
}
