package com.elledor.app.vpn

import android.content.Context
import android.content.Intent

/** Launchable apps other than this one, one per package, sorted by label ignoring case. */
object VpnInstalledApps {
    data class App(val packageName: String, val label: String)

    fun query(context: Context): List<App> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { App(it.packageName, it.applicationInfo.loadLabel(pm).toString()) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }
}
