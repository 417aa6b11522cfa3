/*
 * Decides NOTHING, OPEN or NOTIFY for each message and remembers when each chat was opened.
 * Callers report opens through opened(), and decide reads that memory to hold back group popups.
 */
package org.valbenex

/**
 * Pure policy: what to do with one incoming message given the current watch state. No Android, so
 * every timing case is verifiable by calling this with different watches and timestamps.
 */
class Rules {
    /** When each chat was last opened on the watch. */
    private val opened = HashMap<Long, Long>()

    /**
     * What the host should do with one observed message, driven by [m], [watch] and [now] plus
     * the Rules' open-chat memory.
     */
    fun decide(m: Incoming, watch: Watch, now: Long): Delivery {
        // The chat is already on screen in our app.
        if (watch == Watch.OUR_APP) return Delivery.NOTHING

        // Of the four states, only FREE gets here with a popup message.
        if (watch != Watch.NONE && watch != Watch.OTHER_APP && m.popup) {
            return when {
                // Too old to open the chat for: notify instead.
                now - m.at > OLD_MS -> Delivery.NOTIFY

                // Groups opened within BUSY_GROUP_MS are not opened again.
                m.dm || now - (opened[m.chat] ?: 0L) >= BUSY_GROUP_MS -> Delivery.OPEN
                else -> Delivery.NOTHING
            }
        }
        // Covers non-popups and a watch in NONE or OTHER_APP.
        return Delivery.NOTIFY
    }

    /**
     * Overwrites any earlier time for this chat.
     */
    fun opened(m: Incoming, now: Long) {
        opened[m.chat] = now
    }

    companion object {
        /** How long after opening a group further popups for it stand down. */
        const val BUSY_GROUP_MS = 120000L

        /** Messages older than this are notified rather than opened. */
        const val OLD_MS = 600000L
    }
}
