/*
 * End-to-end tests that drive the app as the user or the system would: following a pairing link,
 * tapping the screen's buttons, acting on notifications and firing the alarm. Server answers are
 * queued on the MockWebServer before each action and the requests it received are checked
 * afterwards, with until letting background work finish. The watch is observed through
 * StandInWatch.watches, and dialogs, toasts, notifications and started services through
 * Robolectric shadows.
 */
package org.valbenex

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import io.rebble.pebblekit2.client.StandInWatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test a job of shared/JOBS.md, each from the job's start. */
class JobsTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * intent has been handled when this returns.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Takes the next service start recorded by the shadow application, so each call consumes one;
     * null when none is left.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun pairs() {
        reply(200, """{"token":"t1","user":"ann"}""")
        // The server in the link ends in a slash, while the check below expects link.server to
        // equal url without it.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("valbenex://pair?server=$url/&code=42")))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { link.linked }
        assertEquals("/api/claim", server.takeRequest().target)
        // The status is expected to name the user from the claim's answer and the host of the
        // server.
        until { activity.text(R.id.status) == app.getString(R.string.linked, "ann", "localhost") }
        assertEquals(url, link.server)
        assertEquals(BridgeService::class.java.name, startedService())
        // After pairing, the activity is expected to have asked the system for the battery
        // optimization exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun showsStatus() {
        pair()
        // Set before launch, so the first screen must show the flow's current value; later changes
        // reach the screen asynchronously, hence until.
        BridgeService.state.value = Connection.ONLINE
        val activity = launch()
        assertEquals(app.getString(R.string.online), activity.text(R.id.connection))
        assertTrue(activity.shown(R.id.battery) && activity.shown(R.id.notifications) && activity.shown(R.id.open_watch))
        BridgeService.state.value = Connection.OFFLINE
        until { activity.text(R.id.connection) == app.getString(R.string.offline) }
        // Forgetting the link alone is not enough: the test also sets UNLINKED, as the service
        // does on a 401, before checking the unlinked texts.
        link.forget()
        BridgeService.state.value = Connection.UNLINKED
        until { activity.text(R.id.connection) == app.getString(R.string.unlinked) }
        assertEquals(app.getString(R.string.not_linked), activity.text(R.id.status))
        assertFalse(activity.shown(R.id.battery) || activity.shown(R.id.notifications) || activity.shown(R.id.disconnect))
    }

    @Test fun allowsNotifications() {
        pair()
        val activity = launch()
        activity.findViewById<View>(R.id.notifications).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
        allowNotifications()
        // Result 0 is PackageManager.PERMISSION_GRANTED; the shadow grant before it makes the
        // system agree with the result array, and the button is then expected to hide.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertFalse(activity.shown(R.id.notifications))
    }

    @Test fun asksForBatteryExemption() {
        pair()
        val activity = launch()
        activity.findViewById<View>(R.id.battery).performClick()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names the app's own package as a package: URI.
        assertEquals("package:org.valbenex", asked.dataString)
    }

    @Test fun opensWatchapp() {
        pair()
        val activity = launch()
        activity.findViewById<View>(R.id.open_watch).performClick()
        // The watchapp is opened asynchronously, so the test waits until the "pebble" entry
        // reports WatchLink.APP as its id.
        until { StandInWatch.watches["pebble"]?.id == WatchLink.APP }
        // With no watch at all, a second tap is expected to show the no_watch toast instead.
        StandInWatch.watches = emptyMap()
        activity.findViewById<View>(R.id.open_watch).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_watch) }
    }

    @Test fun disconnects() {
        pair()
        val activity = launch()
        activity.findViewById<View>(R.id.disconnect).performClick()
        // These checks run without idling the looper, so forgetting the link, stopping the service
        // and updating the status are expected to happen within the click.
        assertFalse(link.linked)
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(app.getString(R.string.not_linked), activity.text(R.id.status))
    }

    @Test fun bridgesMessages() {
        pair()
        allowNotifications()
        // A group message without popup, which is notified, then two popup DMs: the first opens
        // the watchapp, after which the watch shows our app and the second is expected to give
        // nothing, so the group's notification is the only one.
        val group = message(1, 7, popup = false, dm = false, reactions = """["👍","❤️"]""")
        reply(200, """{"messages":[$group,${message(2, 5, popup = true)},${message(3, 6, popup = true)}]}""")
        // The next poll gets 401, which forgets the pairing and sets UNLINKED, so the test can
        // wait for that.
        reply(401)
        val service = Robolectric.buildService(BridgeService::class.java).create().startCommand(0, 1)
        until { BridgeService.state.value == Connection.UNLINKED }
        val first = server.takeRequest()
        // With no seq stored the first poll asks from -1; the second carries 3, the seq of the
        // last message in the first answer.
        assertEquals("/api/updates?seq=-1" to "Bearer tok", first.target to first.headers["Authorization"])
        assertEquals("/api/updates?seq=3", server.takeRequest().target)
        assertEquals(WatchLink.APP, StandInWatch.watches["pebble"]?.id)
        val posted = notifications().single()
        // The group title is sender, a middle dot, then the chat name.
        assertEquals("bob \u00b7 c7", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Reply", "👍", "❤️"), posted.actions.map { it.title.toString() })
        assertFalse(link.linked)
        // The service must be in the foreground with its own notification, which notifications()
        // leaves out by its tag.
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        service.destroy()
    }

    @Test fun repliesFromNotification() {
        pair()
        allowNotifications()
        Notifier(app).show(Incoming.parse(JSONObject(message(1, 7, popup = false))))
        reply(200)
        // Action 0 is Reply; its RemoteInput key is "text", so the typed words are added to the
        // fill-in intent under that key before the action is sent.
        val action = notifications().single().actions[0]
        val typed = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putCharSequence("text", "yes") })
        action.actionIntent.send(app, 0, typed)
        // The notification is expected to be removed once the reply has been sent.
        until { notifications().isEmpty() }
        val sent = server.takeRequest()
        assertEquals("/api/chats/7/send", sent.target)
        assertEquals("yes", JSONObject(sent.body!!.utf8()).getString("text"))
    }

    @Test fun sendsTapback() {
        pair()
        allowNotifications()
        Notifier(app).show(Incoming.parse(JSONObject(message(1, 7, popup = false, reactions = """["👍"]"""))))
        // A 404 is not retried, so the send fails and the notification is expected to be replaced
        // by one whose title says the emoji was not sent.
        reply(404)
        notifications().single().actions[1].actionIntent.send()
        until { notifications().singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == app.getString(R.string.not_sent, "👍") }
        val sent = JSONObject(body())
        assertEquals("👍", sent.getString("react"))
        // msg 10 comes from message(1, ...), whose msg is seq times ten.
        assertEquals(10L, sent.getLong("msg"))
    }

    @Test fun alarmRestartsBridge() {
        pair()
        WakeReceiver.schedule(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm starts the bridge only for a paired phone, hence pair() first; idling delivers
        // the broadcast before the started service is checked.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BridgeService::class.java.name, startedService())
    }
}
