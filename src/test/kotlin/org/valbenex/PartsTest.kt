/*
 * Tests that call the app's pieces directly rather than through the screen: Rules.decide and its
 * time windows, Incoming.parse and titles, Link's claim and send against queued server answers,
 * MainActivity's rejection of malformed pairing links, ReplyReceiver's input checks,
 * WatchLink.state, the bridge's start guard and offline path, and Notifier's action list. They
 * share AppTest's HTTPS server and its reset of watch and connection state.
 */
package org.valbenex

import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import io.rebble.pebblekit2.client.StandInWatch
import io.rebble.pebblekit2.model.Watchapp
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The rules, branches and error paths that the jobs rest on. */
class PartsTest : AppTest() {
    private fun incoming(json: String) = Incoming.parse(JSONObject(json))

    @Test fun rulesDecide() {
        val rules = Rules()
        val dm = incoming(message(1, 5, popup = true))
        val group = incoming(message(2, 7, popup = true, dm = false))
        // now is the message's own time, so its age is zero unless a case adds to it.
        val now = dm.at
        assertEquals(Delivery.NOTHING, rules.decide(dm, Watch.OUR_APP, now))
        assertEquals(Delivery.NOTIFY, rules.decide(dm, Watch.NONE, now))
        assertEquals(Delivery.NOTIFY, rules.decide(dm, Watch.OTHER_APP, now))
        // One millisecond past OLD_MS the message is only notified, even with the watch free.
        assertEquals(Delivery.NOTIFY, rules.decide(dm, Watch.FREE, now + Rules.OLD_MS + 1))
        assertEquals(Delivery.NOTIFY, rules.decide(dm.copy(popup = false), Watch.FREE, now))
        assertEquals(Delivery.OPEN, rules.decide(group, Watch.FREE, now))
        rules.opened(group, now)
        rules.opened(dm, now)
        // After a group was opened the same group stays quiet for BUSY_GROUP_MS: one millisecond
        // less gives NOTHING, exactly BUSY_GROUP_MS opens again; a DM opened at the same moment is
        // not held back.
        assertEquals(Delivery.NOTHING, rules.decide(group, Watch.FREE, now + Rules.BUSY_GROUP_MS - 1))
        assertEquals(Delivery.OPEN, rules.decide(group, Watch.FREE, now + Rules.BUSY_GROUP_MS))
        assertEquals(Delivery.OPEN, rules.decide(dm, Watch.FREE, now))
    }

    @Test fun incomingParses() {
        // Without seq, msg, quick and reactions the message still parses, to zeros and empty
        // lists.
        val bare = incoming("""{"chat":7,"chat_name":"bob","dm":false,"sender":"bob","text":"t","at":1,"popup":false}""")
        assertEquals(listOf(0L, 0L), listOf(bare.seq, bare.msg))
        assertTrue(bare.quick.isEmpty() && bare.reactions.isEmpty())
        assertEquals("bob", bare.title)
        // A DM's title is the sender alone whatever the chat name; a group's is sender and chat
        // name.
        assertEquals("bob", bare.copy(chatName = "team", dm = true).title)
        assertEquals("bob \u00b7 team", bare.copy(chatName = "team").title)
        // Missing required fields throw JSONException rather than taking defaults.
        assertThrows(JSONException::class.java) { incoming("""{"chat":7}""") }
    }

    @Test fun linkClaims() = runBlocking {
        // A successful claim must reset a stored seq of 9 to -1, so the new pairing polls from the
        // start.
        link.seq = 9
        reply(200, """{"token":"t2","user":"ann"}""")
        assertTrue(link.claim(url, "1"))
        assertEquals(listOf("t2", "ann", url), listOf(link.token, link.user, link.server))
        assertEquals(-1L, link.seq)
        reply(400)
        assertFalse(link.claim(url, "2"))
        reply(500)
        // 400 gives false, 500 throws IOException, and in both cases the token from the earlier
        // claim stays.
        assertThrows(IOException::class.java) { runBlocking { link.claim(url, "3") } }
        assertEquals("t2", link.token)
    }

    @Test fun linkSendRetriesOnlyServerErrors() = runBlocking {
        pair()
        reply(404)
        assertFalse(link.send(7, JSONObject()))
        // A 404 is sent once, without retry.
        assertEquals(1, server.requestCount)
        reply(500)
        reply(200)
        assertTrue(link.send(7, JSONObject()))
        // 500 then 200: the retry succeeds, for three requests in all.
        assertEquals(3, server.requestCount)
    }

    @Test fun linkIgnoresOtherLinks() {
        // Each link breaks one rule: a plain http server, no code, another scheme; none may bring
        // up the pairing dialog.
        for (bad in listOf("valbenex://p?server=http://localhost&code=1", "valbenex://p?server=https://localhost", "other://p?server=https://localhost&code=1")) {
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(bad))).setup()
            assertNull(bad, ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test fun replyReceiverNeedsChatAndText() {
        pair()
        allowNotifications()
        val receiver = ReplyReceiver()
        receiver.onReceive(app, Intent().putExtra(ReplyReceiver.EMOJI, "👍"))
        receiver.onReceive(app, Intent().putExtra(ReplyReceiver.CHAT, 7L).putExtra(ReplyReceiver.EMOJI, " "))
        // Without a chat, or with a blank emoji, nothing is sent.
        assertEquals(0, server.requestCount)
        reply(200)
        val both = Intent().putExtra(ReplyReceiver.CHAT, 7L).putExtra(ReplyReceiver.EMOJI, "👍")
        // With both typed text and an emoji, the body is expected to carry the reaction and no
        // text.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("text").build()), both, Bundle().apply { putString("text", "typed") })
        // Sent as a broadcast to the receiver's class, then the looper is idled so it is
        // delivered.
        app.sendBroadcast(both.setClass(app, ReplyReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val sent = JSONObject(body())
        assertEquals("👍", sent.getString("react"))
        assertFalse(sent.has("text"))
    }

    @Test fun watchState() = runBlocking {
        val watch = WatchLink(app)
        val other = Watchapp(UUID.randomUUID(), Watchapp.Type.WATCHAPP)
        StandInWatch.watches = emptyMap()
        assertEquals(Watch.NONE, watch.state())
        StandInWatch.watches = mapOf("a" to other)
        assertEquals(Watch.OTHER_APP, watch.state())
        // Any watch showing our app gives OUR_APP, even when another shows a different app.
        StandInWatch.watches = mapOf("a" to other, "b" to Watchapp(WatchLink.APP, Watchapp.Type.WATCHAPP))
        assertEquals(Watch.OUR_APP, watch.state())
    }

    @Test fun bridgeStartsOnlyPairedAndGoesOffline() {
        // With ifLinked and no pairing, nothing is started.
        BridgeService.start(app, true)
        assertNull(shadowOf(app).nextStartedService)
        pair()
        // With the server closed each poll fails with IOException, so the bridge goes OFFLINE and,
        // unlike on 401, keeps the pairing.
        server.close()
        // Starting from ONLINE makes the change to OFFLINE observable.
        BridgeService.state.value = Connection.ONLINE
        val service = Robolectric.buildService(BridgeService::class.java).create().startCommand(0, 1)
        until { BridgeService.state.value == Connection.OFFLINE }
        assertTrue(link.linked)
        service.destroy()
    }

    @Test fun notifierKeepsTwoTapbacks() {
        val m = incoming(message(1, 7, popup = false, reactions = """["a","b","c"]"""))
        // Of three reactions only the first two become actions, after Reply.
        assertEquals(listOf("Reply", "a", "b"), Notifier(app).message(m).actions.map { it.title.toString() })
    }
}
