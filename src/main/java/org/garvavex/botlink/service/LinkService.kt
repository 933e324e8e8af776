/*
 * Runs the foreground service that hosts the app's hub. Each start command builds a silent,
 * ongoing notification whose text reflects the pending note count, promotes the service to the
 * foreground with it, and then starts the hub. If promotion fails, the service stops itself and
 * asks not to be restarted. The boot flag travels from start() through the intent extra into
 * promote(), where it limits which foreground types are tried. The hub is stopped in onDestroy,
 * which also runs after a timeout stop.
 */
package org.garvavex.botlink.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.MainActivity
import org.garvavex.botlink.R

/**
 * Foreground service that keeps the transport hub running while the
 * ongoing notification is shown.
 */
class LinkService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as BotLinkApp
        val pending = app.notes.pendingCount()
        // For example, a pending count of 3 selects the pending string formatted with 3; zero or
        // less selects the listening string.
        val text = if (pending > 0) {
            getString(R.string.service_pending, pending)
        } else {
            getString(R.string.service_listening)
        }
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE supplies the mutability
        // flag that recent Android versions require on PendingIntents.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "botlink.pipe")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // A null intent, as on a sticky restart, counts as not from boot, so both foreground types
        // are tried.
        if (!promote(notification, intent?.getBooleanExtra(EXTRA_BOOT, false) == true)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Hub errors are only logged, so the service stays in the foreground even when the hub did
        // not start.
        try {
            app.hub.start()
        } catch (e: Exception) {
            // Never crash the service on a hub failure.
            Log.w(TAG, "hub start failed", e)
        }
        return START_STICKY
    }

    /**
     * Enter the foreground. API 34+: try the special-use type first and,
     * unless started from boot, fall back to the data-sync type.
     */
    private fun promote(notification: Notification, fromBoot: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return try {
                startForeground(42, notification)
                true
            } catch (e: Exception) {
                Log.w(TAG, "startForeground refused: ${e.javaClass.simpleName}")
                false
            }
        }
        // The list order is the try order. The first type the system accepts wins, and false comes
        // back only when every attempt throws.
        val types = if (fromBoot) {
            listOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            listOf(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        }
        for (type in types) {
            try {
                startForeground(42, notification, type)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "startForeground type=$type refused: ${e.javaClass.simpleName}")
            }
        }
        return false
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Foreground time limit reached: stop cleanly.
        Log.w(TAG, "foreground timeout type=$fgsType")
        stopSelf(startId)
    }

    /**
     * This single-argument timeout callback stops the service without logging.
     */
    override fun onTimeout(startId: Int) {
        stopSelf(startId)
    }

    override fun onDestroy() {
        (application as BotLinkApp).hub.stop()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BotLinkService"
        const val EXTRA_BOOT = "from_boot"

        fun start(context: Context, fromBoot: Boolean = false) {
            val intent = Intent(context, LinkService::class.java)
                .putExtra(EXTRA_BOOT, fromBoot)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                // The OS may refuse the start; the service then simply
                // does not run.
                Log.w(TAG, "service start refused: ${e.javaClass.simpleName}")
            }
        }
    }
}
