/*
 * Wraps blocking HttpURLConnection requests to the backend and to a separate visit counter. call
 * sends JSON to BASE plus a path, adds a bearer header when a session is given, and turns every
 * outcome into a Reply holding the status and the parsed body. visit sends one record and discards
 * the reply. Both block the calling thread.
 */
package uk.co.lanvavia.volumeup

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Plain HttpURLConnection calls to the app's backend, plus the visit counter.
 */
object Api {

    const val BASE = "https://api.example"

    class Reply(val status: Int, val json: JSONObject) {
        /**
         * ok needs both a 2xx status and "ok": true in the body, so a 200 with an empty or
         * unparsable body counts as not ok.
         */
        val ok: Boolean get() = status in 200..299 && json.optBoolean("ok", false)
        val error: String get() = json.optString("error", "").ifEmpty { "Something went wrong. Try again." }
    }

    fun call(method: String, path: String, body: JSONObject? = null, session: String? = null): Reply {
        return try {
            val conn = (URL((System.getProperty("volumeup.api") ?: BASE) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("content-type", "application/json")
                if (session != null) setRequestProperty("authorization", "Bearer $session")
            }
            // Only POST writes a body, and a null body is sent as "{}". Other methods send
            // nothing, so any body passed to them is dropped.
            if (method == "POST") {
                conn.doOutput = true
                conn.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // For error statuses errorStream can be null, and the chain then yields an empty
            // string. JSONObject("") throws, which the runCatching below turns into an empty
            // object.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            Reply(status, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        } catch (e: Exception) {
            // Any exception, such as a connect timeout after 15 s or a read timeout after 20 s,
            // becomes status 0 with the offline message as error.
            Reply(0, JSONObject().put("error", "No internet connection. Try again."))
        }
    }

    /** Posts one visit record. Blocks until answered; the result and any
     *  failure are ignored. */
    fun visit(id: String, visitor: String, page: String, seconds: Long, ago: Long) {
        try {
            val conn = URL((System.getProperty("volumeup.visits") ?: "https://visits.example") + "/api/visit").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            // Sent as text/plain even though the body is JSON.
            conn.setRequestProperty("Content-Type", "text/plain")
            conn.setRequestProperty("Origin", "https://app.example")
            val body = JSONObject()
                .put("id", id)
                .put("visitor", visitor)
                .put("page", page)
                .put("seconds", seconds)
                .put("ago", ago)
                .put("device", "phone")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode waits for the server's answer before disconnecting. The value
            // itself is unused.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }

}
