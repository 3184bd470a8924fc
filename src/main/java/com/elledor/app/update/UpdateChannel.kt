package com.elledor.app.update

import com.elledor.app.core.config.AppConstants
import java.net.URI

/** Each channel has its own version.json on the same host and its own APK file name. */
enum class UpdateChannel(val manifestUrl: String, val apkName: String) {
    MOBILE(AppConstants.VERSION_JSON_URL, "ElleDor.apk"),
    TV("https://vpn-service.example/AndroidTV/version.json", "ElleDor-TV.apk");

    // True for an https URL whose last path segment is this channel's APK; blank or invalid gives false.
    fun accepts(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.path.orEmpty().substringAfterLast('/') == apkName
    }.getOrDefault(false)
}
