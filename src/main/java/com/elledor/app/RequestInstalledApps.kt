/*
 * Reads installed apps on the IO dispatcher and sends them to the UI as a JSON array of {p:
 * package name, l: label} objects.
 */
package com.elledor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainActivity.requestInstalledApps() {
    runCatching {
        withContext(Dispatchers.IO) { queryInstalledApps() }
    }.onSuccess { apps ->
        val payload = JSONArray()
        apps.forEach { (packageName, label) ->
            payload.put(JSONObject().put("p", packageName).put("l", label))
        }
        sendInstalledAppsEvent(payload)
    }.onFailure { error ->
        diagnosticLogger.event("INSTALLED_APPS_ERROR", error.message)
        // Failures are logged and still answered, with an empty array and the error text or a
        // fallback code.
        sendInstalledAppsEvent(JSONArray(), error.message ?: "INSTALLED_APPS_FAILED")
    }
}
