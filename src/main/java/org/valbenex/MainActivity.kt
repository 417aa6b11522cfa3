/*
 * Drives the app's only screen: it shows the pairing and connection status, and it turns a
 * valbenex: link into a pairing the user has confirmed. onCreate wires the buttons, starts
 * BridgeService and passes the launching intent to onLink. onNewIntent passes later links the same
 * way. onLink checks the link and asks the user. claim then talks to the server on the main-thread
 * scope, and every outcome ends in show(). show() also reruns whenever BridgeService.state emits,
 * on resume and after a permission answer. link must be assigned in onCreate before any of these
 * run.
 */
package org.valbenex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// The only visible surface. Pairing arrives as a valbenex: link carrying ?server=&code=.
// Also holds the OS-consent prompts: notifications, battery exemption.
class MainActivity : Activity() {
  private lateinit var link: Link

  // Held and disposed so the alert does not outlive the activity.
  private var question: AlertDialog? = null
  /**
   * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main lets
   * coroutines touch views directly, and onDestroy cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    link = Link(this)
    setContentView(R.layout.main)

    button(R.id.battery).setOnClickListener { askBattery() }
    button(R.id.notifications).setOnClickListener {
      // Below API 33 the click does nothing. The answer comes back through
      // onRequestPermissionsResult, which redraws.
      if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
    button(R.id.open_watch).setOnClickListener {
      // close() runs even when open() throws.
      scope.launch {
        val opened = WatchLink(applicationContext).use { it.open() }
        if (!opened) toast(R.string.no_watch)
      }
    }
    button(R.id.disconnect).setOnClickListener {
      link.forget()
      BridgeService.stop(this)
      show()
    }

    // Redraws on every state change; the collection ends only when onDestroy cancels the scope.
    scope.launch { BridgeService.state.collect { show() } }

    BridgeService.start(this, true)
    // A null bundle means a fresh launch, so a recreated activity does not prompt again for the
    // same intent.
    if (saved == null) onLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    onLink(intent)
  }

  override fun onResume() {
    super.onResume()
    show()
  }

  override fun onDestroy() {
    super.onDestroy()
    question?.dismiss()
    scope.cancel()
  }

  /**
   * The request code and result arrays are ignored; show() reads the permission state itself.
   */
  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) = show()

  private fun button(id: Int) = findViewById<Button>(id)

  fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  private fun onLink(intent: Intent) {
    val data = intent.data ?: return
    if (data.scheme != "valbenex") return
    val server = data.getQueryParameter("server")?.trimEnd('/') ?: return
    val code = data.getQueryParameter("code") ?: return
    if (Uri.parse(server).host == null || Uri.parse(server).scheme != "https") return

    // Pairing only after the user has confirmed the server the link names.
    question?.dismiss()
    // A second link while a dialog is open replaces it instead of stacking, and the field lets
    // onDestroy dismiss the current one.
    question = AlertDialog.Builder(this)
      .setMessage(getString(R.string.confirm_link, Uri.parse(server).host))
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(R.string.connect) { _, _ -> claim(server, code) }
      .show()
  }

  private fun claim(server: String, code: String) {
    scope.launch {
      try {
        // A false result is reported as link_failed, and an IOException as no_server.
        if (link.claim(server, code)) {
          // Sets the shared state before the service starts, so the collector in onCreate redraws
          // at once.
          BridgeService.state.value = Connection.OFFLINE
          BridgeService.start(this@MainActivity)

          // Only when missing: it opens the OS settings over this activity.
          if (!ignoresBattery()) askBattery()
        } else {
          toast(R.string.link_failed)
        }
      } catch (e: IOException) {
        toast(R.string.no_server)
      }
      // Runs after success, refusal and IOException alike.
      show()
    }
  }

  /**
   * Queried on every call, so a change made in system settings shows once onResume redraws.
   */
  private fun ignoresBattery(): Boolean =
    getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

  @SuppressLint("BatteryLife")
  private fun askBattery() {
    // The settings screen returns no result here; onResume's show() picks up whatever the user
    // chose.
    startActivity(
      Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.fromParts("package", packageName, null),
      ),
    )
  }

  // Shows the link, the connection state and which prompts are still needed.
  fun show() {
    // When not linked, neither prompt appears and the disconnect and watch buttons are hidden.
    val linked = link.linked

    findViewById<TextView>(R.id.status).text =
      if (linked) {
        getString(R.string.linked, link.user, link.server?.let(Uri::parse)?.host)
      } else {
        getString(R.string.not_linked)
      }

    // If not linked and the state is UNLINKED, the unlinked text is shown; if not linked
    // otherwise, the line is blank. If linked, online is shown only for ONLINE, and offline for
    // any other state.
    val connection =
      if (!linked && BridgeService.state.value == Connection.UNLINKED) {
        getString(R.string.unlinked)
      } else if (!linked) {
        ""
      } else if (BridgeService.state.value == Connection.ONLINE) {
        getString(R.string.online)
      } else {
        getString(R.string.offline)
      }
    findViewById<TextView>(R.id.connection).text = connection

    val battery = linked && !ignoresBattery()
    val notifications = linked && Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    // Each pair lists views that toggle together. GONE, not INVISIBLE, so hidden prompts take no
    // space.
    for ((ids, shown) in listOf(
      listOf(R.id.battery, R.id.battery_why) to battery,
      listOf(R.id.notifications, R.id.notifications_why) to notifications,
      listOf(R.id.open_watch, R.id.disconnect) to linked,
    )) {
      for (id in ids) findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }
  }
}
