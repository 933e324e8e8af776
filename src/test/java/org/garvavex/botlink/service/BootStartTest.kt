/*
 * A boot-completed broadcast must ask for LinkService flagged as a boot start, and that service
 * shows the listening text in its foreground notification. Any other action, or none, starts
 * nothing.
 */
package org.garvavex.botlink.service

import android.content.Intent
import android.os.Looper
import org.garvavex.botlink.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootCompletedStartsTheServiceInTheForeground() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver runs on the main looper, so it must be idled before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getBooleanExtra(LinkService.EXTRA_BOOT, false))
        // Robolectric only records started services, so the test builds LinkService from the
        // captured intent and runs its start command.
        val service = Robolectric.buildService(LinkService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.service_listening), shadowOf(notification).contentText)
        // Destroying the service keeps it from outliving the test.
        service.onDestroy()
    }

    @Test
    fun otherActionsAreIgnored() {
        BootReceiver().onReceive(app, Intent("org.example.OTHER"))
        // An intent with no action is ignored too.
        BootReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
    }
}
