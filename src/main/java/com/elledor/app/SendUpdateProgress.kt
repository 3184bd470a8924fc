/*
 * Converts a DownloadProgress into a "progress" JSON event for the UI.
 */
package com.elledor.app

import com.elledor.app.update.DownloadProgress
import org.json.JSONObject

internal suspend fun MainActivity.sendUpdateProgress(progress: DownloadProgress) {
    // Percent is omitted when the total is zero or negative; fraction 0.437 truncates to 43, and
    // values are clamped to 0..100.
    val percent = if (progress.totalBytes > 0L) {
        (progress.fraction * 100f).toInt().coerceIn(0, 100)
    } else null
    val event = JSONObject()
        .put("type", "progress")
        .put("bytesDownloaded", progress.bytesRead)
        .put("totalBytes", progress.totalBytes)
        .put("bytesPerSecond", progress.bytesPerSecond)
    if (percent != null) event.put("percent", percent)
    sendNativeUpdateEvent(event)
}
