/*
 * Stand-in for PebbleKit 2 and the watch: an app that a watch shows.
 */
package io.rebble.pebblekit2.model

import java.util.UUID

data class Watchapp(val id: UUID, val type: Type) {
    enum class Type { WATCHAPP }
}
