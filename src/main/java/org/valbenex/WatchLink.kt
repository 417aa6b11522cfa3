/*
 * Reports what the connected Pebbles are showing and launches this app's watchapp through
 * PebbleKit 2. Each call is bounded by a timeout, so a stalled call yields a default. The sender
 * must be released with close.
 */
package org.valbenex

import android.content.Context
import io.rebble.pebblekit2.client.DefaultPebbleInfoRetriever
import io.rebble.pebblekit2.client.DefaultPebbleSender
import io.rebble.pebblekit2.common.model.TransmissionResult
import io.rebble.pebblekit2.model.Watchapp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Pebblekit 2 wrapper. Watch state is derived from the connected watches and their active apps:
 * 0 connected watches → NONE, our uuid → OUR_APP, any watchapp → OTHER_APP, else FREE.
 */
class WatchLink(context: Context) : AutoCloseable {
    val info = DefaultPebbleInfoRetriever(context)
    private val sender = DefaultPebbleSender(context)

    // Catch RuntimeException so that a failing PebbleKit call degrades to FREE instead of
    // crashing the caller's coroutine.
    suspend fun state(): Watch = withContext(Dispatchers.IO) {
        try {
            // A stall past three seconds gives null, which the elvis below maps to FREE, not NONE.
            withTimeoutOrNull(3_000) {
                val watches = info.connectedWatches.first()
                if (watches.isEmpty()) return@withTimeoutOrNull Watch.NONE
                // Queries the watches one by one; a null active app matches neither check.
                val apps = watches.map { info.getActiveApp(it.id).first() }
                when {
                    // Checked first, so our app on any watch outranks another watchapp elsewhere.
                    apps.any { it?.id == APP } -> Watch.OUR_APP
                    apps.any { it?.type == Watchapp.Type.WATCHAPP } -> Watch.OTHER_APP
                    else -> Watch.FREE
                }
            } ?: Watch.FREE
        } catch (e: RuntimeException) {
            Watch.FREE // PebbleKit unavailable → FREE
        }
    }

    suspend fun open(): Boolean = withTimeoutOrNull(8_000) {
        try {
            // True if any watch reports Success; a null map, timeout or exception gives false.
            sender.startAppOnTheWatch(APP)?.values?.any { it == TransmissionResult.Success }
        } catch (e: RuntimeException) {
            null
        }
    } ?: false

    override fun close() = sender.close()

    companion object {
        val APP: UUID = UUID.fromString(BuildConfig.WATCHAPP_UUID)
    }
}
