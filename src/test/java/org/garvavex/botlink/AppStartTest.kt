package org.garvavex.botlink

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.garvavex.botlink.service.LinkService

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsTheHomeScreenAndTheLinkService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication() as BotLinkApp
        assertNotNull(app.hub.apkStore)
        assertEquals(app.desk, app.hub.desk)
        val started = shadowOf(activity).nextStartedService
        assertEquals(LinkService::class.java.name, started.component!!.className)
    }
}
