/*
 * Converts the JSON of a session response into the app's data classes. parseSession is the entry
 * point: it reads the token, session key and csrf, passes the required "user" object to toUserInfo
 * and the optional "menus" array to parseMenus, and builds DeviceInfo from an optional "device"
 * object. Missing fields mostly fall back to org.json's opt defaults (0, "" or false) rather than
 * failing. parseStats is independent and turns a "stats" object into an ordered list.
 */
package online.calderix.schemeapp.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys give 0, "" or false, except scheme_count, which defaults to 1; scheme is null when
 * no "scheme" object is present.
 */
fun JSONObject.toUserInfo(): UserInfo = UserInfo(
    id = optInt("id"),
    username = optString("username"),
    name = optString("name"),
    role = optString("role"),
    phone = optString("phone"),
    email = optString("email"),
    isSystemAdmin = optBoolean("is_system_admin"),
    mustChangePassword = optBoolean("must_change_password"),
    scheme = optJSONObject("scheme")?.let {
        // A missing or blank logo becomes null, so callers only need a null check.
        SchemeInfo(
            slug = it.optString("slug"),
            name = it.optString("name"),
            logo = it.optString("logo").ifBlank { null },
        )
    },
    hasClient = optBoolean("has_client"),
    canSwitchRole = optBoolean("can_switch_role"),
    activeRole = optString("active_role"),
    schemeCount = optInt("scheme_count", 1),
)

/**
 * A null array gives an empty list, and entries that are not objects are skipped at both levels.
 */
fun parseMenus(arr: JSONArray?): List<MenuGroup> {
    if (arr == null) return emptyList()
    val out = mutableListOf<MenuGroup>()
    for (i in 0 until arr.length()) {
        val g = arr.optJSONObject(i) ?: continue
        // A group without "items" is treated as empty, so the check below drops it.
        val items = g.optJSONArray("items") ?: JSONArray()
        val menuItems = mutableListOf<MenuItem>()
        for (j in 0 until items.length()) {
            val item = items.optJSONObject(j) ?: continue
            val path = item.optString("path")
            // An item with "path": "" is left out, so a group whose items all lack paths ends up
            // dropped.
            if (path.isBlank()) continue
            menuItems += MenuItem(
                key = item.optString("key"),
                title = item.optString("title"),
                path = path,
            )
        }
        // Groups without any usable item are dropped.
        if (menuItems.isNotEmpty()) {
            out += MenuGroup(group = g.optString("group"), items = menuItems)
        }
    }
    return out
}

/**
 * getJSONObject throws JSONException when "user" is absent, so this is the only field that must be
 * present.
 */
fun parseSession(json: JSONObject): SessionData {
    // Without a "device" object, DeviceInfo gets empty strings and biometricEnabled false.
    val device = json.optJSONObject("device") ?: JSONObject()
    return SessionData(
        token = json.optString("token"),
        sessionKey = json.optString("session_key"),
        csrf = json.optString("csrf"),
        user = json.getJSONObject("user").toUserInfo(),
        menus = parseMenus(json.optJSONArray("menus")),
        device = DeviceInfo(
            deviceId = device.optString("device_id"),
            label = device.optString("label"),
            biometricEnabled = device.optBoolean("biometric_enabled"),
            boundAt = device.optString("bound_at"),
        ),
    )
}

/**
 * The list follows the order of the add calls, not the JSON order. Each value is kept as a string,
 * so 1500 becomes "1500".
 */
fun parseStats(json: JSONObject): List<Stat> {
    val s = json.optJSONObject("stats") ?: return emptyList()
    val out = mutableListOf<Stat>()
    fun add(key: String, label: String) {
        // Keys that are absent or explicitly null produce no Stat, rather than an empty one.
        if (s.has(key) && !s.isNull(key)) out += Stat(key, label, s.optString(key))
    }
    add("clients", "Clients")
    add("total_balance", "Total savings")
    add("active_loans", "Active loans")
    add("outstanding", "Outstanding")
    add("pending_applications", "Pending applications")
    add("total_transactions", "Transactions")
    add("schemes", "Schemes")
    add("balance", "My balance")
    add("total_deposits", "Total deposits")
    return out
}
