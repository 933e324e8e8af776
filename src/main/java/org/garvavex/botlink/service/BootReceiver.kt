/*
 * Reacts to the boot-completed broadcast by asking LinkService to start in boot mode, and logs any
 * failure instead of letting it escape the receiver.
 */
package org.garvavex.botlink.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts LinkService once the device has finished booting.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including a null one, is ignored.
        if (!handles(intent.action)) return
        try {
            LinkService.start(context, fromBoot = true)
        } catch (e: Exception) {
            // Never crash on boot.
            Log.w("BotLinkBoot", "could not start LinkService at boot", e)
        }
    }

    companion object {
        fun handles(action: String?): Boolean =
            action == Intent.ACTION_BOOT_COMPLETED
    }
}
