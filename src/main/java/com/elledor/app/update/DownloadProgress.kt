package com.elledor.app.update

data class DownloadProgress(
    val bytesRead: Long,
    val totalBytes: Long,
    val bytesPerSecond: Long
) {
    // Zero while the total is unknown.
    val fraction: Float
        get() = if (totalBytes > 0) bytesRead.toFloat() / totalBytes else 0f
}
