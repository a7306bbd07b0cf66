/*
 * Wraps the server's app endpoints as blocking JSON calls over HttpURLConnection. Each public
 * method builds a body where needed and passes it, with an optional bearer token, device id and
 * session key, to one shared request helper. Failures raised during the exchange become
 * ApiException, whose code is the HTTP status or -1. Calls block the calling thread for up to the
 * connect and read timeouts.
 */
package online.calderix.schemeapp.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {

    private fun request(
        baseUrl: String,
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
        deviceId: String? = null,
        sessionKey: String? = null,
    ): JSONObject {
        val base = baseUrl.trim().trimEnd('/')
        // Only the prefix is checked, so both http and https pass; this throw is outside the try,
        // so its code stays 0.
        if (!base.startsWith("http")) throw ApiException("Enter a valid server address, e.g. https://panel.example")
        val url = URL("$base$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 35000
            // Redirects are not followed, so a 3xx reply falls outside 200..299 below and surfaces
            // as an ApiException carrying that status.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "CalderixAndroid/1.0")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (!deviceId.isNullOrBlank()) setRequestProperty("X-Device-Id", deviceId)
            // Null or blank values add no header, so the default empty session key sends no
            // Cookie.
            if (!sessionKey.isNullOrBlank()) setRequestProperty("Cookie", "sessionid=$sessionKey")
        }
        try {
            if (body != null) {
                // doOutput has to be set before the stream is opened; GET calls pass no body and
                // skip this.
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null, in which case the text falls back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A blank or non-JSON reply becomes an empty object instead of an error, so a 2xx HTML
            // page still returns {}.
            val json = try { if (text.isNotBlank()) JSONObject(text) else JSONObject() } catch (e: Exception) { JSONObject() }
            if (code !in 200..299) {
                // The message comes from error, then detail, then generic text, e.g. a 404 with no
                // JSON gives "Request failed (HTTP 404)".
                val msg = json.optString("error").ifBlank { json.optString("detail").ifBlank { "Request failed (HTTP $code)" } }
                throw ApiException(msg, code)
            }
            return json
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Cannot reach the server. Check your connection and server address.", -1)
        } finally {
            // Runs on success and failure alike, releasing the connection.
            conn.disconnect()
        }
    }

    fun login(baseUrl: String, identifier: String, password: String, deviceId: String, deviceLabel: String, biometric: Boolean): JSONObject {
        val body = JSONObject().apply {
            put("identifier", identifier)
            put("password", password)
            put("device_id", deviceId)
            put("device_label", deviceLabel)
            put("platform", "android")
            put("biometric", biometric)
        }
        // No token exists yet, so only the device id header accompanies the body.
        return request(baseUrl, "/api/app/login/", "POST", body, deviceId = deviceId)
    }

    fun restoreSession(baseUrl: String, deviceId: String, token: String): JSONObject {
        val body = JSONObject().apply { put("device_id", deviceId); put("token", token) }
        // The token is sent twice, as the Authorization header and in the body; unbind does the
        // same.
        return request(baseUrl, "/api/app/session/", "POST", body, token, deviceId)
    }

    fun dashboard(baseUrl: String, deviceId: String, token: String, sessionKey: String = ""): JSONObject =
        request(baseUrl, "/api/app/dashboard/", "GET", null, token, deviceId, sessionKey)

    fun me(baseUrl: String, deviceId: String, token: String, sessionKey: String = ""): JSONObject =
        request(baseUrl, "/api/app/me/", "GET", null, token, deviceId, sessionKey)

    fun changeCode(baseUrl: String, deviceId: String, token: String, current: String, newCode: String): JSONObject {
        val body = JSONObject().apply { put("current_code", current); put("new_code", newCode) }
        return request(baseUrl, "/api/app/change-code/", "POST", body, token, deviceId)
    }

    fun unbind(baseUrl: String, deviceId: String, token: String): JSONObject {
        val body = JSONObject().apply { put("device_id", deviceId); put("token", token) }
        return request(baseUrl, "/api/app/unbind/", "POST", body, token, deviceId)
    }

    /**
     * A non-null empty object is passed, so "{}" is written as the body, with no token, device id
     * or cookie headers.
     */
    fun logout(baseUrl: String): JSONObject =
        request(baseUrl, "/api/app/logout/", "POST", JSONObject())

    // Latest app version reported by the server, or null when none is given
    fun version(baseUrl: String): String? =
        request(baseUrl, "/api/version/", "GET").optString("version").ifBlank { null }
}
