package com.elledor.app.news

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elledor.app.MainActivity
import com.elledor.app.R

/** Creates two channels and a notification per news item.
 *
 * Items with CRITICAL severity go to the high-importance channel. */
internal object NewsNotificationController {
    private const val CHANNEL_NEWS = "news_v1"
    private const val CHANNEL_CRITICAL = "news_critical_v1"
    private const val NOTIFICATION_PREFIX = 0x4E000000

    /**
     * Channels are created before the permission check, so they exist even when nothing is posted.
     */
    fun show(context: Context, item: NewsNotificationClient.Item) {
        ensureChannels(context)
        // On Android 13+ without POST_NOTIFICATIONS the item is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Severity was upper-cased with Locale.ROOT, so this match does not depend on the device
        // locale.
        val criticalSeverity = item.severity == "CRITICAL"
        val channel = if (criticalSeverity) CHANNEL_CRITICAL else CHANNEL_NEWS
        // For ids below 2^31, Long.hashCode is the id itself. For example id 42 gives request code
        // 42 and notification id 0x4E000000 xor 42 = 0x4E00002A. The same item reuses its
        // notification and PendingIntent.
        val requestCode = item.id.hashCode()
        val notificationId = NOTIFICATION_PREFIX xor requestCode
        val launchIntent =
            Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent =
            PendingIntent.getActivity(context, requestCode, launchIntent, pendingFlags)
        // The collapsed text keeps the single-line preview free of line breaks. The expanded view
        // keeps the original line breaks.
        val preview = item.body.replace(Regex("\\s+"), " ").trim().take(240)
        val full = item.body.trim().take(2000)
        val title = item.title.ifBlank { "VPN FREEDOM" }.take(160)
        val notification =
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle(title)
                .setContentText(preview)
                .setStyle(NotificationCompat.BigTextStyle().bigText(full))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(
                    if (criticalSeverity) {
                        NotificationCompat.PRIORITY_HIGH
                    } else {
                        NotificationCompat.PRIORITY_DEFAULT
                    },
                )
                .setOnlyAlertOnce(true)
                .build()
        context.getSystemService(NotificationManager::class.java)?.notify(notificationId, notification)
    }

    /**
     * Re-creating an existing channel does not change its importance, so changing importance needs
     * a new channel id.
     */
    private fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_NEWS, "Новости VPN Freedom", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Обычные и важные объявления VPN Freedom"
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_CRITICAL, "Критические новости VPN Freedom", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Критические объявления VPN Freedom"
            },
        )
    }
}
