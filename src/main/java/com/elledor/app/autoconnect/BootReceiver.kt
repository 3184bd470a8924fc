package com.elledor.app.autoconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elledor.core.AppEntry

/** After boot, launches the app marked as a boot launch when auto-start is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!AutoConnectStore.isAutoStartEnabled(context)) return
        context.startActivity(
            AppEntry.intent(context)
                .putExtra(AppEntry.EXTRA_BOOT_LAUNCH, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
