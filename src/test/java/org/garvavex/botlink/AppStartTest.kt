/*
 * Robolectric checks of what launching MainActivity does: it asks for LinkService to start, shows
 * the Inbox, Outbox and Settings tabs, and shows the current pairing code under Settings. The
 * second test follows the FlipSend status line from missing, through an install and a pipe answer
 * of unpaired, to opening FlipSend. Both read and tap composed nodes through BotLinkDevice's
 * helpers.
 */
package org.garvavex.botlink

import org.garvavex.botlink.BotLinkDevice.Companion.answerPipeQuery
import org.garvavex.botlink.BotLinkDevice.Companion.click
import org.garvavex.botlink.BotLinkDevice.Companion.installFlipSend
import org.garvavex.botlink.BotLinkDevice.Companion.screenText
import org.garvavex.botlink.BotLinkDevice.Companion.viewModelOf
import org.garvavex.botlink.flipsend.FlipSendDetector
import org.garvavex.botlink.service.LinkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    @Test
    fun theLauncherShowsTheTabsAndThePairingCodeAndStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Launching the activity is enough to request the service; the first service the shadow
        // recorded must be LinkService.
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(screenText(activity).containsAll(listOf("Inbox", "Outbox", "Settings")))
        click(activity, "Settings")
        assertTrue("Pairing code: ${app.pairing.current().displayCode}" in screenText(activity))
        // This checks only the service_pending format resource: a count of 3 fills in as shown,
        // with no screen involved.
        assertEquals("3 notes waiting for you", app.getString(R.string.service_pending, 3))
    }

    @Test
    fun flipSendStatusFollowsItsInstallAndItsAnswer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        click(activity, "Settings")
        // Before installFlipSend runs, the package is absent, so the status reads missing.
        assertTrue("FlipSend: FlipSend missing" in screenText(activity))

        installFlipSend()
        val vm = viewModelOf(activity)
        answerPipeQuery(activity, vm, paired = false)
        // One more round of the main looper lets the posted pipe answer recompose the status line.
        BotLinkDevice.settle { true }
        assertTrue(screenText(activity).any { it.startsWith("FlipSend: FlipSend says unpaired") })
        click(activity, "Open FlipSend")
        // Tapping Open FlipSend must start an activity in FlipSend's own package.
        assertEquals(FlipSendDetector.FLIPSEND_PACKAGE, shadowOf(app).nextStartedActivity.`package`)
    }
}
