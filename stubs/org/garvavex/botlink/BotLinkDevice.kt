/*
 * Stands in for the phone: Robolectric hosts the real app, and this launcher starts it as a device
 * would. It starts the relay stand-in, installs FlipSend or leaves it out (-Dbotlink.flipsend=
 * absent, paired or unpaired), launches MainActivity through BotLinkApp, runs the LinkService it
 * starts, connects the PC companion stand-in over the LAN, and prints the text of each tab and
 * saves it as target/botlink-<tab>.png.
 *
 *     mvn -q test -Dtest=BotLinkDevice -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.garvavex.botlink

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.garvavex.botlink.flipsend.FlipSendDetector
import org.garvavex.botlink.service.LinkService
import org.garvavex.botlink.ui.BotLinkViewModel
import org.garvavex.botlink.ui.UiState
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BotLinkDevice {
    @Test
    fun start() {
        val relay = RelayStandIn().also { it.start(18780) }
        val flipSend = System.getProperty("botlink.flipsend", "absent")
        if (flipSend != "absent") installFlipSend()
        val app = RuntimeEnvironment.getApplication() as BotLinkApp
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val service = Robolectric.buildService(LinkService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val pc = PcCompanion(app.pairing.current().displayCode)
        settle { runCatching { pc.connectLan("127.0.0.1") }.isSuccess }
        settle { app.hub.status.value.lanPeer && app.hub.status.value.relayUp }
        val vm = viewModelOf(activity)
        if (flipSend != "absent") answerPipeQuery(activity, vm, flipSend == "paired")
        for (tab in UiState.Tab.entries) {
            vm.setTab(tab)
            settle { true }
            println("== $tab ==")
            screenText(activity).forEach { println("  $it") }
            screenshot(activity, File("target/botlink-${tab.name.lowercase()}.png"))
        }
        pc.close()
        service.onDestroy()
        relay.stop()
    }

    companion object {
        /** FlipSend with a launcher activity and a QUERY_PIPE activity, as the phone would have it. */
        fun installFlipSend() {
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.installPackage(PackageInfo().apply { packageName = FlipSendDetector.FLIPSEND_PACKAGE })
            val main = ComponentName(FlipSendDetector.FLIPSEND_PACKAGE, "${FlipSendDetector.FLIPSEND_PACKAGE}.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            val pipe = ComponentName(FlipSendDetector.FLIPSEND_PACKAGE, "${FlipSendDetector.FLIPSEND_PACKAGE}.Pipe")
            pm.addActivityIfNotPresent(pipe)
            pm.addIntentFilterForActivity(pipe, IntentFilter(FlipSendDetector.ACTION_QUERY_PIPE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }

        /** FlipSend's pipe activity answers the query with its paired flag. */
        fun answerPipeQuery(activity: Activity, vm: BotLinkViewModel, paired: Boolean) {
            vm.refreshFlipSend()
            vm.setTab(UiState.Tab.Status)
            settle { true }
            click(activity, "Ask FlipSend")
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("paired", paired))
        }

        /** Draws the window as the screen shows it and saves it as a PNG. */
        fun screenshot(activity: Activity, file: File) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screenshot ${file.path})")
        }

        /** The view model MainActivity holds, as its own `by viewModels` finds it. */
        fun viewModelOf(activity: MainActivity): BotLinkViewModel =
            ViewModelProvider(activity, BotLinkViewModel.factory(activity.application))[BotLinkViewModel::class.java]

        /** Runs the main looper until [done] holds, for what the link's threads post back. */
        fun settle(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                if (done()) return
                check(System.currentTimeMillis() < until) { "timed out" }
                Thread.sleep(20)
            }
        }

        /** Taps the composed node that shows [text]. */
        fun click(activity: Activity, text: String) {
            nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                .let { n -> generateSequence(n) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            settle { true }
        }

        /** The text of every composed node on the screen, in order. */
        fun screenText(activity: Activity): List<String> = nodes(activity).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
        }

        private fun nodes(activity: Activity): List<SemanticsNode> {
            val out = mutableListOf<SemanticsNode>()
            fun walk(node: SemanticsNode) {
                out += node
                node.children.forEach(::walk)
            }
            fun find(view: View) {
                if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
            }
            find(activity.window.decorView)
            return out
        }
    }
}
