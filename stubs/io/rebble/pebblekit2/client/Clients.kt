/*
 * Stand-in for PebbleKit 2 and the watch, which no registry here serves: the two clients that
 * WatchLink calls, talking to simulated watches whose state a test or the start sets.
 */
package io.rebble.pebblekit2.client

import android.content.Context
import io.rebble.pebblekit2.common.model.TransmissionResult
import io.rebble.pebblekit2.model.Watchapp
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The connected watches, each with the app it shows: at first one watch that shows no app. */
object StandInWatch {
    @Volatile var watches: Map<String, Watchapp?> = mapOf("pebble" to null)
}

/** One connected watch, as connectedWatches lists it. */
class ConnectedWatch(val id: String)

class DefaultPebbleInfoRetriever(context: Context) {
    val connectedWatches: Flow<List<ConnectedWatch>>
        get() = flowOf(StandInWatch.watches.keys.map(::ConnectedWatch))

    fun getActiveApp(watch: String): Flow<Watchapp?> = flowOf(StandInWatch.watches[watch])
}

class DefaultPebbleSender(context: Context) : AutoCloseable {
    /** Shows [app] on each connected watch; an empty map when none is connected. */
    suspend fun startAppOnTheWatch(app: UUID): Map<String, TransmissionResult>? {
        StandInWatch.watches = StandInWatch.watches.mapValues { Watchapp(app, Watchapp.Type.WATCHAPP) }
        if (StandInWatch.watches.isNotEmpty()) println("watch: showing watchapp $app")
        return StandInWatch.watches.mapValues { TransmissionResult.Success }
    }

    override fun close() {}
}
