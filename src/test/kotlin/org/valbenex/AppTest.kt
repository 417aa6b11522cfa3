/*
 * Base class for the app's tests: each test gets a Robolectric application, a Link over it and a
 * MockWebServer that serves HTTPS with the key in stubs/localhost.p12. Before each test the server
 * starts, StandInWatch.watches gets one entry with a null value, and BridgeService.state is put
 * back to OFFLINE so that no test sees another's connection state. The helpers queue answers, read
 * requests, pair by writing preferences directly, and run the main looper until a condition holds.
 */
package org.valbenex

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import io.rebble.pebblekit2.client.StandInWatch
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Robolectric as the host, with MockWebServer over HTTPS (stubs/localhost.p12) as the server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val link = Link(app)
    val server = MockWebServer()
    /**
     * A getter, so it is read on each use and gives the port the server got in startServer.
     */
    val url get() = "https://localhost:${server.port}"

    @Before fun startServer() {
        val pass = "valbenex".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Only key managers are given; the null trust managers and random source leave those to
        // the platform defaults.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory)
        server.start()
        // One watch keyed "pebble" with a null value; later tests read that key's id to see
        // whether the app opened its watchapp.
        StandInWatch.watches = mapOf("pebble" to null)
        BridgeService.state.value = Connection.OFFLINE
    }

    @After fun stopServer() = server.close()

    /**
     * Pairs without a claim request by writing server, token and user straight into the
     * preferences; commit stores them before it returns.
     */
    fun pair() = link.prefs.edit().putString("server", url).putString("token", "tok").putString("user", "ann").commit()

    fun allowNotifications() = shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")

    /** The chats' notifications, without the service's. */
    fun notifications() =
        app.getSystemService(NotificationManager::class.java).activeNotifications.filter { it.tag == "chat" }.map { it.notification }

    /**
     * The server answers requests in the order the replies were queued, one reply per request.
     */
    fun reply(code: Int, body: String = "{}") = server.enqueue(MockResponse(code = code, body = body))

    /**
     * Waits up to ten seconds for the next request; if none comes, or it has no body, the !!
     * throws.
     */
    fun body() = server.takeRequest(10, TimeUnit.SECONDS)!!.body!!.utf8()

    /** Runs the main looper until [done], for up to ten seconds. */
    fun until(done: () -> Boolean) {
        // 500 rounds of at most 20 ms make the ten seconds; each round first runs the main
        // looper's queued work, so posted callbacks and screen updates happen before done is
        // checked.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * msg is seq times ten, so message(1, ...) has msg 10; chat_name is "c" followed by the chat,
     * and at is the current time.
     */
    fun message(seq: Long, chat: Long, popup: Boolean, dm: Boolean = true, reactions: String = "[]") =
        """{"seq":$seq,"chat":$chat,"chat_name":"c$chat","dm":$dm,"sender":"bob","text":"hi $seq",""" +
            """"msg":${seq * 10},"at":${System.currentTimeMillis()},"popup":$popup,"reactions":$reactions}"""
}
