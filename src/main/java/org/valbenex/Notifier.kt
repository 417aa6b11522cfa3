/*
 * Builds and posts the app's notifications: one per chat for incoming messages and failed sends,
 * plus the service's ongoing one. The constructor creates both channels, so a Notifier must exist
 * before anything posts on MESSAGES or SERVICE. Message notifications carry broadcast
 * PendingIntents to ReplyReceiver, one per action. Every chat notification passes through post,
 * which drops it silently when notification permission is missing on API 33+. Since show and
 * failed use the same tag and id, a newer one for a chat replaces the older.
 */
package org.valbenex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

// The posting side of notifications; ReplyReceiver does the answering. A chat's notification
// is filed under the tag "chat" and the chat id.
class Notifier(private val context: Context) {
  /**
   * Used for notify and cancel; channels are created through the platform NotificationManager
   * directly.
   */
  private val manager = NotificationManagerCompat.from(context)

  init {
    // Creating a channel whose id already exists does not duplicate it or override the user's
    // importance, so building many Notifiers is harmless.
    val system = context.getSystemService(NotificationManager::class.java)
    system.createNotificationChannel(
      NotificationChannel(MESSAGES, context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH),
    )
    system.createNotificationChannel(
      NotificationChannel(SERVICE, context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN),
    )
  }

  /**
   * Request code 0 and an identical Intent give every caller the same PendingIntent. It is
   * immutable, since nothing fills it in.
   */
  private fun home() = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java),
    PendingIntent.FLAG_IMMUTABLE,
  )

  // Ongoing notification of the service, on the MIN channel.
  fun service(): Notification =
    NotificationCompat.Builder(context, SERVICE)
      .setSmallIcon(R.drawable.ic_message)
      .setContentTitle(context.getString(R.string.service_text))
      .setOngoing(true)
      .setContentIntent(home())
      .build()

  /**
   * Posts under the chat's tag and id, replacing any earlier message or failure notice for that
   * chat.
   */
  fun show(m: Incoming) = post(m.chat, message(m))

  // Replaces the chat's notification with one naming the text that was not sent.
  fun failed(chat: Long, text: String) {
    post(
      chat,
      NotificationCompat.Builder(context, MESSAGES)
        .setSmallIcon(R.drawable.ic_message)
        .setContentTitle(context.getString(R.string.not_sent, text))
        .setAutoCancel(true)
        .setContentIntent(home())
        .build(),
    )
  }

  /**
   * Uses the same tag and Int id as post, so it clears whatever show or failed left for that chat.
   */
  fun dismiss(chat: Long) = manager.cancel("chat", chat.toInt())

  @SuppressLint("MissingPermission") // the sdk33 check below is what Lint cannot see.
  private fun post(chat: Long, notification: Notification) {
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    // The tag "chat" keeps these ids apart from any untagged notification using the same number.
    manager.notify("chat", chat.toInt(), notification)
  }

  // Inline reply and up to two tapbacks, attached to the message they answer.
  // The OS caps notification actions at three; reply takes one of them, two tapbacks is all that is left.
  fun message(m: Incoming): Notification {
    // PRIVATE hides the title and text on a secure lock screen; auto-cancel removes the
    // notification once its body is tapped.
    val builder = NotificationCompat.Builder(context, MESSAGES)
      .setSmallIcon(R.drawable.ic_message)
      .setContentTitle(m.title)
      .setContentText(m.text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(m.text))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setWhen(m.at)
      .setShowWhen(true)
      .setAutoCancel(true)
      .setContentIntent(home())

    // "text" is the key the typed reply is stored under in the results bundle. The m.quick entries
    // become tap-to-send choices, and an empty list gives none.
    val input = RemoteInput.Builder(ReplyReceiver.KEY_TEXT)
      .setLabel(context.getString(R.string.reply))
      .setChoices(m.quick.toTypedArray())
      .build()

    // Passing a null emoji with slot 0 makes this PendingIntent mutable, so the system can attach
    // the typed text. No activity opens.
    builder.addAction(
      NotificationCompat.Action.Builder(0, context.getString(R.string.reply), intent(m, null, 0))
        .addRemoteInput(input)
        .setAllowGeneratedReplies(true)
        .setShowsUserInterface(false)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .build(),
    )

    // Slots 1..2 are the tapbacks; slot 0 is the reply.
    m.reactions.take(2).forEachIndexed { index, emoji ->
      builder.addAction(
        NotificationCompat.Action.Builder(0, emoji, intent(m, emoji, index + 1))
          .setShowsUserInterface(false)
          .build(),
      )
    }

    return builder.build()
  }

  // Only the Intent's fields decide the filtered comparison, so the slot lives in the action.
  // The reply stays mutable from API 31 on: a RemoteInput the pending intent cannot fill in is a notification with no reply box.
  private fun intent(m: Incoming, emoji: String?, slot: Int): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, ReplyReceiver::class.java)
        .setAction("${m.chat}/${m.msg}/$slot")
        .putExtra(ReplyReceiver.CHAT, m.chat)
        .putExtra(ReplyReceiver.MSG, m.msg)
        .putExtra(ReplyReceiver.EMOJI, emoji),
      (
        if (emoji == null) {
          // From API 31 a mutability flag must be given explicitly; below that, 0 already leaves
          // the intent mutable.
          if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        } else {
          // Tapbacks carry fixed extras, so they stay immutable. The action string, such as 5/9/1
          // for the first tapback on message 9 of chat 5, gives each button its own PendingIntent
          // despite the shared request code 0. FLAG_UPDATE_CURRENT refreshes the extras when the
          // same message is posted again.
          PendingIntent.FLAG_IMMUTABLE
        }
        ) or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /**
   * Channel ids: renaming one creates a new channel and leaves the old one, with its user
   * settings, in place.
   */
  companion object {
    const val MESSAGES = "messages"
    const val SERVICE = "service"
  }
}
