/*
 * Accepts the download only when the file exists, is non-empty and matches a non-blank expected
 * SHA-256, and any exception yields false.
 */
package com.elledor.app

import com.elledor.app.update.UpdateManager

internal fun MainActivity.verifiedDownloadedApk(download: MainActivity.DownloadedApk): Boolean =
    runCatching {
        download.file.exists() &&
            download.file.length() > 0L &&
            (
                download.remote.sha256.isNotBlank() &&
                    UpdateManager.verifySha256(download.file, download.remote.sha256)
                )
    }.getOrDefault(false)
