/*
 * Derives a per-app device identifier by hashing the Android ID with the package name, or returns
 * null when no usable ID exists.
 */
package com.elledor.core

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceIdentity {
    fun read(context: Context): String? {
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        val input = "vpn-freedom-android-device-v1:${context.packageName}:$raw"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { value -> value.toInt().and(0xff).toString(16).padStart(2, '0') }
    }
}
