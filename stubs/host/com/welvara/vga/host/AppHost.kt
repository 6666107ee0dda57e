/*
 * Stand-in for the Android host around the app (launcher and activity manager), run under
 * Robolectric: starts the manifest's launcher activity, starts the activities that the app asks
 * for, finishes them, hands results back, clears the task, sends the app to the background and
 * back, and supplies Robolectric's media info for every data source. External intents (a browser
 * link, an email chooser) are only recorded.
 */
package com.welvara.vga.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AppHost {
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int)

    private val stack = ArrayDeque<Entry>()
    private val app = RuntimeEnvironment.getApplication()

    /** Intents that left the app, newest last. */
    val externalIntents = mutableListOf<Intent>()

    val current: Activity
        get() = stack.last().controller.get()

    /** True once the last activity of the task has gone. */
    val closed: Boolean
        get() = stack.isEmpty()

    /** Starts the activity that the manifest names as MAIN/LAUNCHER, and lets it settle. */
    fun launch(): Activity {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(intent, -1)
        settle()
        return current
    }

    /** Sends the app to the background, as the home button does. */
    fun background() {
        stack.last().controller.pause().stop()
    }

    /** Brings the app back from the background, and lets it settle. */
    fun foreground() {
        stack.last().controller.restart().resume()
        settle()
    }

    /** Runs the main looper for [millis] of clock time, waiting for background work, and applies what the app asked for. */
    fun settle(millis: Long = 0) {
        var left = millis
        do {
            val step = minOf(left, STEP_MS)
            repeat(QUIET_ROUNDS) {
                Thread.sleep(2)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)
                applyRequests()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            applyRequests()
            left -= step
        } while (left > 0)
    }

    private fun applyRequests() {
        while (true) {
            val started = stack.lastOrNull()?.let { shadowOf(it.controller.get()).nextStartedActivityForResult }
            if (started != null) {
                startOrRecord(started.intent, started.requestCode)
                continue
            }
            val finished = stack.lastOrNull { it.controller.get().isFinishing } ?: return
            val wasTop = finished === stack.last()
            finished.controller.pause().stop().destroy()
            stack.remove(finished)
            if (wasTop && stack.isNotEmpty()) {
                val top = stack.last()
                top.controller.restart()
                if (finished.requestCode >= 0) {
                    val result = shadowOf(finished.controller.get())
                    shadowOf(top.controller.get()).callOnActivityResult(finished.requestCode, result.resultCode, result.resultIntent)
                }
                top.controller.resume()
            }
        }
    }

    private fun startOrRecord(intent: Intent, requestCode: Int) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            externalIntents += intent
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) stack.removeLast().controller.pause().stop().destroy()
        }
        start(intent, requestCode)
    }

    private fun start(intent: Intent, requestCode: Int) {
        stack.lastOrNull()?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.lastOrNull()?.controller?.stop()
        stack.addLast(Entry(controller, requestCode))
    }

    companion object {
        private const val MEDIA_DURATION_MS = 2000
        private const val STEP_MS = 100L
        private const val QUIET_ROUNDS = 15
    }
}
