/*
 * Holds one incoming message and its display title, built by parse from a JSONObject in which seq,
 * msg, quick and reactions may be absent.
 */
package org.valbenex

import org.json.JSONArray
import org.json.JSONObject

/** One incoming message, parsed from its JSON form. */
data class Incoming(
    val seq: Long,
    val chat: Long,
    val chatName: String,
    val dm: Boolean,
    val sender: String,
    val text: String,
    val msg: Long,
    val at: Long,
    val popup: Boolean,
    val quick: List<String>,
    val reactions: List<String>,
) {
    /** Full title: DMs and chats named like the sender show the sender alone; others are "sender · chat". */
    val title: String get() = if (dm || chatName == sender) sender else "$sender \u00b7 $chatName"

    companion object {
        /**
         * An absent seq or msg reads as 0 via optLong; any other absent key makes its getter throw
         * JSONException.
         */
        fun parse(o: JSONObject) = Incoming(
            seq = o.optLong("seq"),
            chat = o.getLong("chat"),
            chatName = o.getString("chat_name"),
            dm = o.getBoolean("dm"),
            sender = o.getString("sender"),
            text = o.getString("text"),
            msg = o.optLong("msg"),
            at = o.getLong("at"),
            popup = o.getBoolean("popup"),
            quick = o.optJSONArray("quick").strings(),
            reactions = o.optJSONArray("reactions").strings(),
        )

        /**
         * A null array gives an empty list: the range becomes 0 until 0, so the lambda and its !!
         * never run.
         */
        private fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
    }
}
