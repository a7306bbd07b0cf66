/*
 * Keeps the login session, server address, device identity and a biometric flag in one
 * SharedPreferences file, which is encrypted unless setting up encryption fails. Each property
 * reads or writes a single key, and setters use apply, so writes finish in the background.
 * saveSession writes every session key in one editor batch, storing the user and menus as JSON
 * strings. loadSession rebuilds a SessionData from those keys and returns null until a session
 * with token, session key and user JSON has been saved. clearSession removes the session keys and
 * can also remove the device id and biometric flag.
 */
package online.calderix.schemeapp.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Declared after appContext because createPrefs reads it during construction; placed above it,
     * appContext would still be null.
     */
    private val prefs: SharedPreferences = createPrefs()

    /**
     * Any failure building the key or the encrypted file switches to a separate plain file, so
     * values saved under "calderix_secure" are not read from that point on.
     */
    private fun createPrefs(): SharedPreferences = try {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            "calderix_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Throwable) {
        // Encrypted storage unavailable: fall back to plain preferences
        appContext.getSharedPreferences("calderix_fallback", Context.MODE_PRIVATE)
    }

    var baseUrl: String
        get() = prefs.getString(K_BASE, DEFAULT_BASE_URL)?.ifBlank { DEFAULT_BASE_URL } ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(K_BASE, value.trim().trimEnd('/')).apply()

    val deviceId: String
        get() {
            // Created on first read and then reused; a blank stored value is replaced. Removing it
            // through clearSession(clearDevice = true) makes the next read generate a new id.
            prefs.getString(K_DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString(K_DEVICE, id).apply()
            return id
        }

    val deviceLabel: String
        get() {
            // Built from Build fields on every read and never stored. Only the first character is
            // uppercased, so "maker Model 5" becomes "Maker Model 5".
            val label = "${Build.MANUFACTURER} ${Build.MODEL}"
            return label.replaceFirstChar { it.uppercase(Locale.ROOT) }.trim()
        }

    /**
     * Reads back as an empty string when absent, which is what isBound tests.
     */
    var token: String
        get() = prefs.getString(K_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(K_TOKEN, value).apply()

    var sessionKey: String
        get() = prefs.getString(K_SESSION, "") ?: ""
        set(value) = prefs.edit().putString(K_SESSION, value).apply()

    var csrf: String
        get() = prefs.getString(K_CSRF, "") ?: ""
        set(value) = prefs.edit().putString(K_CSRF, value).apply()

    var biometricEnabled: Boolean
        get() = prefs.getBoolean(K_BIOMETRIC, false)
        set(value) = prefs.edit().putBoolean(K_BIOMETRIC, value).apply()

    var displayName: String
        get() = prefs.getString(K_NAME, "") ?: ""
        set(value) = prefs.edit().putString(K_NAME, value).apply()

    var role: String
        get() = prefs.getString(K_ROLE, "") ?: ""
        set(value) = prefs.edit().putString(K_ROLE, value).apply()

    var schemeName: String
        get() = prefs.getString(K_SCHEME_NAME, "") ?: ""
        set(value) = prefs.edit().putString(K_SCHEME_NAME, value).apply()

    var schemeLogo: String
        get() = prefs.getString(K_SCHEME_LOGO, "") ?: ""
        set(value) = prefs.edit().putString(K_SCHEME_LOGO, value).apply()

    var schemeSlug: String
        get() = prefs.getString(K_SCHEME_SLUG, "") ?: ""
        set(value) = prefs.edit().putString(K_SCHEME_SLUG, value).apply()

    var mustChange: Boolean
        get() = prefs.getBoolean(K_MUST_CHANGE, false)
        set(value) = prefs.edit().putBoolean(K_MUST_CHANGE, value).apply()

    /**
     * Counts as bound whenever the token is non-blank, even if the session key or user JSON is
     * missing.
     */
    val isBound: Boolean get() = token.isNotBlank()

    var boundAt: String
        get() = prefs.getString(K_BOUND_AT, "") ?: ""
        set(value) = prefs.edit().putString(K_BOUND_AT, value).apply()

    /**
     * Base URL, device id and biometric flag are left unchanged. A null scheme is stored as empty
     * strings in the flat keys and left out of the user JSON.
     */
    fun saveSession(session: SessionData) {
        val user = session.user
        val menuArr = JSONArray()
        // Group order and item order are kept, giving the array layout that loadSession passes to
        // parseMenus.
        session.menus.forEach { group ->
            menuArr.put(JSONObject().apply {
                put("group", group.group)
                val items = JSONArray()
                group.items.forEach { item ->
                    items.put(JSONObject().apply {
                        put("key", item.key)
                        put("title", item.title)
                        put("path", item.path)
                    })
                }
                put("items", items)
            })
        }
        prefs.edit()
            .putString(K_TOKEN, session.token)
            .putString(K_SESSION, session.sessionKey)
            .putString(K_CSRF, session.csrf)
            .putString(K_NAME, user.name)
            .putString(K_ROLE, user.role)
            .putString(K_SCHEME_NAME, user.scheme?.name.orEmpty())
            .putString(K_SCHEME_LOGO, user.scheme?.logo.orEmpty())
            .putString(K_SCHEME_SLUG, user.scheme?.slug.orEmpty())
            .putBoolean(K_MUST_CHANGE, user.mustChangePassword)
            .putString(
                K_USER_JSON,
                JSONObject().apply {
                    put("id", user.id)
                    put("username", user.username)
                    put("name", user.name)
                    put("role", user.role)
                    put("phone", user.phone)
                    put("email", user.email)
                    put("is_system_admin", user.isSystemAdmin)
                    put("must_change_password", user.mustChangePassword)
                    put("has_client", user.hasClient)
                    put("can_switch_role", user.canSwitchRole)
                    put("active_role", user.activeRole)
                    put("scheme_count", user.schemeCount)
                    // A null logo is written as an empty string.
                    user.scheme?.let {
                        put("scheme", JSONObject().apply {
                            put("slug", it.slug)
                            put("name", it.name)
                            put("logo", it.logo ?: "")
                        })
                    }
                }.toString(),
            )
            .putString(K_MENUS_JSON, menuArr.toString())
            .putString(K_BOUND_AT, session.device.boundAt)
            .apply()
    }

    fun loadSession(): SessionData? {
        // Both the token and the session key are required; if either is blank, no stored JSON is
        // parsed.
        if (token.isBlank() || sessionKey.isBlank()) return null
        return try {
            // Without user JSON, the result is null even when the tokens are present.
            val userJson = prefs.getString(K_USER_JSON, null) ?: return null
            SessionData(
                token = token,
                sessionKey = sessionKey,
                csrf = csrf,
                user = JSONObject(userJson).toUserInfo(),
                menus = parseMenus(prefs.getString(K_MENUS_JSON, null)?.let { JSONArray(it) }),
                device = DeviceInfo(deviceId, deviceLabel, biometricEnabled, boundAt),
            )
        } catch (_: Exception) {
            // A parse failure gives null but leaves all stored keys in place, so the same failure
            // repeats until clearSession runs.
            null
        }
    }

    /**
     * By default the biometric flag is removed and the device id is kept. The base URL is never
     * removed.
     */
    fun clearSession(clearDevice: Boolean = false, clearBiometric: Boolean = true) {
        val editor = prefs.edit()
            .remove(K_TOKEN)
            .remove(K_SESSION)
            .remove(K_CSRF)
            .remove(K_NAME)
            .remove(K_ROLE)
            .remove(K_SCHEME_NAME)
            .remove(K_SCHEME_LOGO)
            .remove(K_SCHEME_SLUG)
            .remove(K_MUST_CHANGE)
            .remove(K_USER_JSON)
            .remove(K_MENUS_JSON)
            .remove(K_BOUND_AT)
        if (clearBiometric) editor.remove(K_BIOMETRIC)
        if (clearDevice) editor.remove(K_DEVICE)
        editor.apply()
    }

    companion object {
        /**
         * Used whenever no base URL is stored or the stored value is blank.
         */
        const val DEFAULT_BASE_URL = "https://portal.example"
        /**
         * Stored data is looked up by these names, so renaming a key leaves data already saved
         * under the old name unreadable.
         */
        private const val K_BASE = "base_url"
        private const val K_DEVICE = "device_id"
        private const val K_TOKEN = "token"
        private const val K_SESSION = "session_key"
        private const val K_CSRF = "csrf"
        private const val K_NAME = "display_name"
        private const val K_ROLE = "role"
        private const val K_SCHEME_NAME = "scheme_name"
        private const val K_SCHEME_LOGO = "scheme_logo"
        private const val K_SCHEME_SLUG = "scheme_slug"
        private const val K_MUST_CHANGE = "must_change"
        private const val K_USER_JSON = "user_json"
        private const val K_MENUS_JSON = "menus_json"
        private const val K_BOUND_AT = "bound_at"
        private const val K_BIOMETRIC = "biometric_enabled"
    }
}
