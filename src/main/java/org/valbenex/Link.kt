/*
 * Keeps a device's pairing with a Valbenex server in the "link" SharedPreferences and makes the
 * JSON POSTs that pairing and message sending need. claim must succeed before send can work,
 * because send reads the server and token stored by claim. Both go through post, which runs one
 * blocking OkHttp call on the IO dispatcher and returns the status with the parsed reply.
 */
package org.valbenex

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The link to a Valbenex server.
 *
 * Threading: every suspending call here does its IO on [Dispatchers.IO], so
 * they may be resumed from any thread.
 */
class Link(context: Context) {

    /**
     * All pairing state lives here, so claim and forget also reset seq to -1 when they clear it.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("link", Context.MODE_PRIVATE)

    /** The server origin, no trailing slash. Null before pairing. */
    val server: String? get() = prefs.getString("server", null)

    /** The bearer token. Null before pairing. */
    val token: String? get() = prefs.getString("token", null)

    /** The account's username, for display. */
    val user: String get() = prefs.getString("user", "")!!

    /**
     * Only the token is checked, so a stored server without a token counts as unlinked.
     */
    val linked: Boolean get() = token != null

    /** The stored sequence number, -1 when none is stored. */
    var seq: Long
        get() = prefs.getLong("seq", -1L)
        set(v) = prefs.edit { putLong("seq", v) }

    /**
     * Pair with [server] using a [code].
     * @return false when the server answers 400.
     * @throws IOException for transport failures and any other status but 200.
     */
    @Throws(IOException::class)
    suspend fun claim(server: String, code: String): Boolean {
        val body = JSONObject().put("code", code).put("name", Build.MODEL)
        // No token is sent, because the device is not paired yet.
        val (status, reply) = post("$server/api/claim", null, body)
        when (status) {
            400 -> return false
            200 -> Unit
            else -> throw IOException("HTTP $status")
        }
        // clear() runs before the new values are written, so nothing from an earlier pairing,
        // including seq, survives a re-pair.
        prefs.edit {
            clear()
            putString("server", server)
            putString("token", reply.getString("token"))
            putString("user", reply.getString("user"))
        }
        return true
    }

    /** Unpair and forget the token. */
    fun forget() = prefs.edit { clear() }

    /**
     * POST /api/chats/{id}/send. Tries up to three times, waiting 0, 2 and 5
     * seconds before the attempts.
     *
     * @return whether the message is believed delivered.
     */
    suspend fun send(chat: Long, body: JSONObject): Boolean {
        val url = "$server/api/chats/$chat/send"
        // The delays add up: a send that fails every time waits 7 seconds in total, plus the time
        // each request takes.
        for (wait in listOf(0L, 2000L, 5000L)) {
            delay(wait)
            try {
                val (status, _) = post(url, token, body)
                when {
                    status == 200 -> return true
                    // A status from 400 to 404 is final and is not retried, while any other
                    // non-200 status, such as 500, goes on to the next attempt.
                    status in 400..404 -> return false
                }
            } catch (_: IOException) {
                // the next attempt decides
            }
        }
        return false
    }

    /**
     * One JSON POST. Bearer token optional for the claim endpoint. A reply that
     * is not JSON becomes an empty object.
     */
    private suspend fun post(url: String, token: String?, body: JSONObject): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()

            http.newCall(request).execute().use { response ->
                val reply = try {
                    // An empty or non-JSON body throws JSONException here, so it becomes an empty
                    // object.
                    JSONObject(response.body.string())
                } catch (_: JSONException) {
                    JSONObject()
                }
                // Every status is returned, even a non-2xx one, and the caller decides what it
                // means.
                response.code to reply
            }
    }

    /**
     * One client shared by all links also means they share its connection pool.
     */
    companion object {
        /** Shared by all links. */
        val http = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()
    }
}
