/*
 * Shared helpers that the other tests import. launchApp walks the launch chain one activity at a
 * time, idle advances the main looper in short steps while real time passes, and visibleTexts
 * reads a screen in reading order. launchApp relies on idle to give each activity before
 * MainActivity time to start the next.
 */
package com.beldeto.lanstreamer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start on its host: `mvn test -Dtest=AppLauncher` sends the launcher intent, runs the main
 * looper until MainActivity shows the home screen and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val home = launchApp()
        println(visibleTexts(home.window.decorView).joinToString("\n"))
    }

    companion object {
        /** Starts the launcher activity and follows what it starts until MainActivity has settled. */
        fun launchApp(): MainActivity {
            val context = RuntimeEnvironment.getApplication()
            // The manifest must declare a launcher activity; the !! fails at once if none
            // resolves.
            var intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            while (true) {
                // Only explicit intents can be followed; an intent without a component fails on
                // the !!.
                val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                // setup() takes the activity through create, start and resume before its type is
                // checked.
                val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
                if (activity is MainActivity) {
                    // Two seconds gives MainActivity's start-up work time to post its results
                    // before callers inspect it.
                    idle(2.0)
                    return activity
                }
                var next: Intent? = null
                // Polls up to 100 times at 0.1 s each, about ten seconds in all; continue keeps
                // polling while nothing has been started.
                for (i in 0 until 100) {
                    idle(0.1)
                    next = shadowOf(activity).nextStartedActivity ?: continue
                    break
                }
                intent = next ?: error("${activityClass.simpleName} started nothing")
            }
        }

        /** Runs the main looper's tasks for that many seconds, letting background threads work too. */
        fun idle(seconds: Double) {
            // Zero or negative seconds skip the loop and only drain what is already due.
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            while (System.nanoTime() < end) {
                // Each 50 ms of looper time is paired with a 20 ms real sleep, so work on other
                // threads can finish and post back to the main thread.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The shown, non-blank texts under [root], top to bottom, then left to right. */
        fun visibleTexts(root: View): List<String> {
            fun collect(view: View): List<TextView> = when {
                // A hidden view drops its whole subtree, since isShown is false under a hidden
                // parent.
                !view.isShown -> emptyList()
                view is TextView -> listOf(view).filter { it.text.isNotBlank() }
                view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
                else -> emptyList()
            }
            // Sorts by screen y, then x. Example: texts at (0,100) and (50,40) come out second
            // first, because 40 < 100.
            return collect(root).map { view -> IntArray(2).also { view.getLocationOnScreen(it) } to view.text.toString() }
                .sortedWith(compareBy({ it.first[1] }, { it.first[0] })).map { it.second }
        }
    }
}
