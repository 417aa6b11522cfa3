/*
 * Stays connected to the paired server as a foreground service. It long-polls /api/updates for the
 * messages after Link.seq and hands each to Rules.decide, which picks between opening the watchapp,
 * a notification and nothing. Every start re-arms WakeReceiver's alarm, so the bridge comes back
 * when the system has stopped it. state tells MainActivity how the connection stands.
 */
package org.valbenex

import android.app.Service
import android.content.Context
import android.content.Intent
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject

/** The bridge between the server, the watch and the notifications. */
class BridgeService : Service() {
    private lateinit var link: Link
    private lateinit var notifier: Notifier
    private val rules = Rules()
    private lateinit var watchLink: WatchLink
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The one receiving loop; a second start while it runs leaves it alone. */
    private var receiver: Job? = null

    override fun onCreate() {
        super.onCreate()
        link = Link(this)
        notifier = Notifier(this)
        watchLink = WatchLink(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(ONGOING, notifier.service())
        WakeReceiver.schedule(this)
        if (receiver?.isActive != true) receiver = scope.launch { receive() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        watchLink.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    /** Polls until the pairing is gone; a 401 forgets it, any other failure waits and tries again. */
    private suspend fun receive() {
        while (currentCoroutineContext().isActive && link.linked) {
            val request = Request.Builder()
                .url("${link.server}/api/updates?seq=${link.seq}")
                .header("Authorization", "Bearer ${link.token}")
                .build()
            val (status, text) = try {
                Link.http.newCall(request).execute().use { it.code to it.body.string() }
            } catch (_: IOException) {
                null to ""
            }
            when (status) {
                200 -> {
                    state.value = Connection.ONLINE
                    val messages = JSONObject(text).getJSONArray("messages")
                    for (i in 0 until messages.length()) {
                        val m = Incoming.parse(messages.getJSONObject(i))
                        handle(m)
                        link.seq = m.seq
                    }
                }
                401 -> {
                    link.forget()
                    state.value = Connection.UNLINKED
                    stopSelf()
                }
                else -> {
                    state.value = Connection.OFFLINE
                    delay(RETRY_MS)
                }
            }
        }
    }

    /** An OPEN that the watch does not take is notified instead, so that the message is not lost. */
    private suspend fun handle(m: Incoming) {
        val now = System.currentTimeMillis()
        when (rules.decide(m, watchLink.state(), now)) {
            Delivery.OPEN -> if (watchLink.open()) rules.opened(m, now) else notifier.show(m)
            Delivery.NOTIFY -> notifier.show(m)
            Delivery.NOTHING -> Unit
        }
    }

    companion object {
        /** Redraws MainActivity on every change. */
        val state = MutableStateFlow(Connection.OFFLINE)

        const val ONGOING = 1
        const val RETRY_MS = 5_000L

        /** With [ifLinked] (the app's launch, the alarm) an unpaired phone gets no service. */
        fun start(context: Context, ifLinked: Boolean = false) {
            if (ifLinked && !Link(context).linked) return
            context.startForegroundService(Intent(context, BridgeService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BridgeService::class.java))
        }
    }
}
