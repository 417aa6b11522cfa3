/*
 * Turns a tapped notification action into a chat send off the main thread. The chat id and either
 * the emoji extra or the RemoteInput text are read from the intent and packed into a JSON
 * envelope. Link sends the envelope and Notifier reports the outcome. goAsync is taken before the
 * coroutine starts and released in finally, so the broadcast ends exactly once whatever the send
 * does.
 */
package org.valbenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Handles a notification action: sends the inline reply text, or a fixed emoji as a reaction to a
 * message, to the chat, then dismisses the notification or marks the send as failed. Goes
 * through goAsync so the send can outlive onReceive.
 */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields -1, which the check below rejects.
        val chat = intent.getLongExtra(CHAT, -1)
        // Only the fixed emoji buttons carry react; inline text is sent as text.
        val emoji = intent.getStringExtra(EMOJI)
        // The emoji takes precedence, so an intent carrying both sends the reaction and ignores
        // any typed text.
        val text = emoji ?: RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT)?.toString()
        if (chat < 0 || text.isNullOrBlank()) return

        // Each send gets a fresh random op id, so two identical replies still produce distinct
        // envelopes.
        val envelope = JSONObject().put("op", "android-${UUID.randomUUID()}")
        // A missing message id becomes 0.
        if (emoji != null) envelope.put("react", emoji).put("msg", intent.getLongExtra(MSG, 0))
        else envelope.put("text", text)
        // Holds the broadcast open past onReceive until finish is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val notifier = Notifier(context)
                // The send is capped at 9000 ms; withTimeoutOrNull yields null on expiry, which
                // maps to false.
                val ok = withTimeoutOrNull(9000) { Link(context).send(chat, envelope) } ?: false
                // A timeout counts as a failed send.
                if (ok) notifier.dismiss(chat) else notifier.failed(chat, text)
            } finally {
                // Runs even if the send or Notifier throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val KEY_TEXT = "text"
        const val CHAT = "chat"
        const val MSG = "msg"
        const val EMOJI = "emoji"
    }
}
