/*
 * A manual run with no assertions: it launches the app's classes under Robolectric against the
 * server named in the link and keeps going for the given seconds. Each 100 ms round advances the
 * main looper, creates, restarts or destroys BridgeService as the app asks, and prints only what
 * changed since the last round: started activities, new toasts, the status and connection texts,
 * and notifications not printed before.
 */
package org.valbenex

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start on Robolectric, Android's place here:
 * `mvn test -Dtest=Start -Dlink='valbenex://pair?server=…&code=…' -Dseconds=120`.
 * It launches MainActivity with the link (or as the launcher would), confirms the pairing as the
 * user would, runs BridgeService when the app starts it, and prints what the screen shows and each
 * notification as they change.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val posted = mutableSetOf<String>()
        var screen = ""
        var toasts = 0
        // The user allows notifications when the app asks.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")

        val link = System.getProperty("link")
        // Without a link, or with a blank one, the activity gets the launcher's intent.
        val intent = if (link.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // If the launch put up a dialog, its message is printed and its positive button pressed.
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("dialog: " + shadowOf(it).message + " -> Connect")
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        var bridge: ServiceController<BridgeService>? = null
        // seconds defaults to 60.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            shadowOf(app).nextStartedService?.let { started ->
                bridge = (bridge ?: Robolectric.buildService(BridgeService::class.java, started).create()).startCommand(0, 1)
            }
            // The bridge is destroyed both when the app stops it and when it stopped itself, as on
            // a 401; the next start then creates a new one.
            if (shadowOf(app).nextStoppedService != null || bridge?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                bridge?.destroy()
                bridge = null
            }
            shadowOf(activity.get()).nextStartedActivity?.let { println("asks the system for: " + it.action) }
            if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
            val shows = listOf(R.id.status, R.id.connection).joinToString(" | ") { activity.get().findViewById<TextView>(it).text }
            if (shows != screen) println("screen: $shows")
            screen = shows
            for (n in app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }) {
                val text = "${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text") ?: ""}"
                // Keyed by text and post time, so an unchanged notification prints once and a
                // re-posted one with a new time prints again.
                if (posted.add("$text ${n.`when`}")) println("notification: $text [${n.actions.orEmpty().joinToString { it.title }}]")
            }
        }
        bridge?.destroy()
        activity.destroy()
    }
}
