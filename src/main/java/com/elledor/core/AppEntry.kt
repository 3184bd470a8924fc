/*
 * Builds this app's own launch intent and defines an extra key that marks launches made at boot.
 */
package com.elledor.core

import android.content.Context
import android.content.Intent

object AppEntry {
    /**
     * Prefers the leanback launcher entry, then the standard one, and throws IllegalStateException
     * when neither exists.
     */
    fun intent(context: Context): Intent =
        context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("APP_LAUNCHER_MISSING")

    const val EXTRA_BOOT_LAUNCH = "com.elledor.app.EXTRA_BOOT_LAUNCH"
}
