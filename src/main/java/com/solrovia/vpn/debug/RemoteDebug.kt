/*
 * Sends debug events to the panel's debug-log endpoint as URL-encoded form POSTs, tagged with a
 * per-install device ID and build details. Each call only queues work on one background thread, so
 * the caller never waits, and posts go out one at a time in the order they were made.
 */
package com.solrovia.vpn.debug

import android.content.Context
import android.os.Build
import com.solrovia.vpn.config.UrlConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

object RemoteDebug {
    private const val DEBUG_KEY = ""
    /**
     * The single worker runs the device-ID check-and-create for one event at a time, so queued
     * events in this object see the same ID.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Posts the event to the panel in the background; any failure is ignored.
    fun log(context: Context, event: String, message: String = "") {
        executor.execute {
            runCatching {
                val prefs = context.getSharedPreferences("bfvpn_remote_debug", Context.MODE_PRIVATE)
                // A missing or blank stored ID is replaced with a new UUID. apply updates the
                // in-memory preferences at once, so later events reuse that ID.
                val deviceId = prefs.getString("device_id", null)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString("device_id", it).apply()
                }
                // The event is cut to 160 characters and the message to 7000, which limits the
                // size of the body.
                val fields = listOf(
                    "key" to DEBUG_KEY,
                    "device_id" to deviceId,
                    "event" to event.take(160),
                    "message" to message.take(7000),
                    "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "android" to Build.VERSION.RELEASE.orEmpty(),
                    "sdk" to Build.VERSION.SDK_INT.toString(),
                )
                // Each key and value is UTF-8 URL-encoded and the pairs are joined with "&", so
                // the event "a b" is sent as event=a+b.
                val body = fields.joinToString("&") { (key, value) -> "${enc(key)}=${enc(value)}" }
                val url = URL(UrlConfig.url("api/debug_log.php"))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                }
                try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // The response is read and thrown away, and a failure while reading it is
                    // ignored on its own.
                    runCatching { conn.inputStream.use { it.readBytes() } }
                } finally {
                    // This runs even when the write throws.
                    conn.disconnect()
                }
            }
        }
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
