// Stand-in for the scheme server that the app talks to, which can't be had here: a small working
// replacement on the JDK's built-in HTTP server, serving only what Api.kt and the app's WebView call.
// Its state (users, device bindings, web sessions) lives in memory, seeded from seed.json beside it.
// Start by hand: see README.md.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, dir: File = File("stubs")) {
    private class Binding(val user: JSONObject, val device: JSONObject)

    private val seed = JSONObject(File(dir, "seed.json").readText())
    private val logo = File(dir, "logo.png").readBytes()
    private val users = list("users")
    private val bindings = mutableMapOf<String, Binding>()
    private val sessions = mutableMapOf<String, JSONObject>()
    private val pages = seed.getJSONObject("menus").let { m ->
        m.keys().asSequence().flatMap { list(m.getJSONArray(it)) }.flatMap { list(it.getJSONArray("items")) }
            .map { it.getString("path") }.toSet()
    } + setOf("/client/", "/auth/my-schemes/", "/manager/platform/", "/manager/home/")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { synchronized(this) { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun list(key: String) = list(seed.getJSONArray(key))
    private fun list(a: JSONArray) = List(a.length()) { a.getJSONObject(it) }
    private fun error(status: Int, text: String) = status to JSONObject().put("error", text)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val bound = bindings[token]
        val path = ex.requestURI.path
        val (status, answer) = when {
            path == "/api/app/login/" -> login(body)
            path == "/api/app/logout/" -> 200 to JSONObject()
            path == "/api/version/" -> 200 to JSONObject().put("version", seed.getString("version"))
            !path.startsWith("/api/") -> return page(ex, path)
            bound == null -> error(401, "This device is not signed in. Please sign in with your code.")
            path == "/api/app/session/" ->
                if (bound.device.getString("device_id") == body.optString("device_id")) 200 to session(token)
                else error(401, "This device is not bound to your account.")
            path == "/api/app/change-code/" -> changeCode(bound.user, body)
            path == "/api/app/unbind/" -> { bindings.remove(token); 200 to JSONObject() }
            path == "/api/app/dashboard/" -> 200 to JSONObject().put("stats", stats(bound.user))
            path == "/api/app/me/" -> 200 to JSONObject().put("user", userJson(bound.user))
            else -> error(404, "Not found.")
        }
        send(ex, status, "application/json", answer.toString().toByteArray())
    }

    private fun login(body: JSONObject): Pair<Int, JSONObject> {
        val id = body.optString("identifier")
        val user = users.find { u -> id.isNotBlank() && listOf("username", "phone", "email").any { u.optString(it).equals(id, true) } }
        if (user == null || user.getString("code") != body.optString("password")) return error(400, "Invalid identifier or code.")
        val deviceId = body.optString("device_id")
        bindings.values.removeIf { it.device.getString("device_id") == deviceId }
        val token = UUID.randomUUID().toString()
        bindings[token] = Binding(
            user,
            JSONObject().put("device_id", deviceId).put("label", body.optString("device_label"))
                .put("biometric_enabled", body.optBoolean("biometric")).put("bound_at", Instant.now().toString()),
        )
        return 200 to session(token)
    }

    /** The session JSON, with a new web session for the bound user. */
    private fun session(token: String): JSONObject {
        val binding = bindings.getValue(token)
        val key = UUID.randomUUID().toString().replace("-", "")
        sessions[key] = binding.user
        return JSONObject().put("token", token).put("session_key", key).put("csrf", UUID.randomUUID().toString())
            .put("user", userJson(binding.user)).put("device", binding.device)
            .put("menus", seed.getJSONObject("menus").getJSONArray(binding.user.getString("role")))
    }

    private fun changeCode(user: JSONObject, body: JSONObject): Pair<Int, JSONObject> {
        val newCode = body.optString("new_code")
        if (user.getString("code") != body.optString("current_code")) return error(400, "Your current code is incorrect.")
        if (!Regex("\\d{4}").matches(newCode)) return error(400, "The new code must be 4 digits.")
        user.put("code", newCode).put("must_change_password", false)
        return 200 to JSONObject().put("user", userJson(user))
    }

    private fun userJson(u: JSONObject): JSONObject {
        val scheme = list("schemes").find { it.getString("slug") == u.optString("scheme") }
        return JSONObject(u, arrayOf("id", "username", "name", "role", "phone", "email"))
            .put("is_system_admin", u.optBoolean("is_system_admin"))
            .put("must_change_password", u.optBoolean("must_change_password"))
            .put("has_client", u.getString("role") == "CLIENT").put("can_switch_role", false)
            .put("active_role", u.getString("role").lowercase())
            .put("scheme", scheme).put("scheme_count", if (scheme == null) 0 else 1)
    }

    /** Stats over the clients the user sees: a client itself, a manager its scheme's, an admin all. */
    private fun stats(u: JSONObject): JSONObject {
        val client = u.getString("role") == "CLIENT"
        val clients = users.filter {
            it.getString("role") == "CLIENT" && (if (client) it === u else !u.has("scheme") || it.optString("scheme") == u.getString("scheme"))
        }
        val names = clients.map { it.getString("username") }
        val loans = list("loans").filter { it.getString("client") in names }
        val active = loans.filter { it.getString("status") == "active" }
        val moves = list("transactions").filter { it.getString("client") in names }
        val balance = clients.sumOf { it.optLong("balance") }
        return JSONObject().apply {
            if (client) put("balance", balance) else put("clients", clients.size).put("total_balance", balance)
            if (!u.has("scheme")) put("schemes", seed.getJSONArray("schemes").length())
            put("active_loans", active.size).put("outstanding", active.sumOf { it.getLong("outstanding") })
            put("pending_applications", loans.count { it.getString("status") == "pending" })
            put("total_transactions", moves.size)
            put("total_deposits", moves.filter { it.getString("type") == "deposit" }.sumOf { it.getLong("amount") })
        }
    }

    /** The portal's pages for a live web session (sessionid cookie), and the scheme logo. */
    private fun page(ex: HttpExchange, path: String) {
        if (path == "/media/logo.png") return send(ex, 200, "image/png", logo)
        if (path !in pages) return send(ex, 404, "text/html", "<h1>Not found</h1>".toByteArray())
        val key = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .find { it.startsWith("sessionid=") }?.substringAfter("=")
        val user = sessions[key] ?: return send(ex, 401, "text/html", "<h1>Please sign in</h1>".toByteArray())
        send(ex, 200, "text/html", "<h1>$path</h1><p>Signed in as ${user.getString("name")}</p>".toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Starts the stand-in on the port given (default 8000) until the process is stopped. */
fun main(args: Array<String>) {
    println("Scheme server stand-in at " + StubServer(args.firstOrNull()?.toInt() ?: 8000).url)
}
