/*
 * Installs the previously downloaded update APK, reporting every outcome to the UI as a JSON event
 * through sendNativeUpdateEvent. It stops if a download job is still running or no download is
 * recorded. It then re-verifies the file off the main thread and brings the VPN down before
 * handing the file to the system installer.
 */
package com.elledor.app

import com.elledor.app.update.UpdateManager
import com.elledor.app.vpn.VpnFastConnect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.installDownloadedUpdate() {
    val activeDownload = updateDownloadJob
    // The job is left running and nothing is installed until it finishes.
    if (activeDownload?.isActive == true) {
        sendNativeUpdateEvent(
            JSONObject()
                .put("type", "error")
                .put("message", "Загрузка обновления ещё не завершена. Подождите и повторите.")
        )
        return
    }

    val download = downloadedUpdate ?: run {
        sendNativeUpdateEvent(
            JSONObject()
                .put("type", "error")
                .put("message", "Файл обновления не найден. Скачайте его ещё раз.")
        )
        return
    }

    // Verification runs on the IO dispatcher; a failed check clears downloadedUpdate, so the user
    // must download again.
    if (!withContext(Dispatchers.IO) { verifiedDownloadedApk(download) }) {
        downloadedUpdate = null
        sendNativeUpdateEvent(
            JSONObject()
                .put("type", "error")
                .put("message", "Файл обновления повреждён или отсутствует. Скачайте его ещё раз.")
        )
        return
    }
    val file = download.file

    VpnFastConnect.epoch.invalidate()
    // Tunnels are brought down under the lifecycle lock; failures are ignored so the install can proceed.
    vpnLifecycleMutex.withLock {
        runCatching { if (awgTunnel.isUp()) awgTunnel.disconnect() }
        runCatching { if (xrayTunnel.isUp()) xrayTunnel.disconnect() }
    }
    UpdateManager.stopVpnSafely(this)
    // A thrown error is reported with its message. A false result is reported as
    // install_permission_required. Only a true result records the path in installerOfferedFor.
    runCatching {
        UpdateManager.requestInstall(this, file)
    }.onSuccess { opened ->
        if (opened) installerOfferedFor = file.absolutePath
        sendNativeUpdateEvent(
            JSONObject()
                .put("type", if (opened) "installer_opened" else "install_permission_required")
        )
    }.onFailure { error ->
        sendNativeUpdateEvent(
            JSONObject()
                .put("type", "error")
                .put("message", error.message ?: "Не удалось открыть установщик Android.")
        )
    }
}
