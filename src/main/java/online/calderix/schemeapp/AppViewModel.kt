/*
 * Holds the sign-in and session state behind a Compose UI that shows a web app in a WebView. The
 * `stage` value chooses the screen. At start, `bootstrap` reads what `AppStore` has saved to
 * decide between Locked, a silent restore and Login. Login, restore and unlock each call `Api` on
 * the IO dispatcher, then persist the session, expose it as state and copy its keys into the
 * WebView cookie jar. The `loading` flag keeps login, restore and unlock from overlapping.
 * Sign-out and server changes undo this by clearing cookies and the stored session.
 */
package online.calderix.schemeapp

import android.app.Application
import android.webkit.CookieManager
import androidx.biometric.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.calderix.schemeapp.data.Api
import online.calderix.schemeapp.data.ApiException
import online.calderix.schemeapp.data.AppStore
import online.calderix.schemeapp.data.SessionData
import online.calderix.schemeapp.data.parseSession
import online.calderix.schemeapp.data.toUserInfo

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = AppStore(app)

    /**
     * These are Compose state with private setters, so the UI reads them and changes them only
     * through the methods below.
     */
    var stage by mutableStateOf(Stage.Loading); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null); private set
    var session by mutableStateOf<SessionData?>(store.loadSession()); private set
    var baseUrl by mutableStateOf(store.baseUrl); private set
    var biometricAvailable by mutableStateOf(false); private set

    /**
     * Zero means the app has not gone to the background yet, and `onAppForeground` ignores that
     * case.
     */
    private var lastBackgroundAt = 0L

    init {
        // Any exception from the biometric check counts as unavailable, and only the weak
        // biometric class is tested.
        biometricAvailable = try {
            BiometricManager.from(app).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Throwable) { false }
        bootstrap()
    }

    private fun bootstrap() {
        baseUrl = store.baseUrl
        session = store.loadSession()
        // A bound device with biometrics waits on the Locked screen for `unlockWithDevice`. One
        // without biometrics restores in the background, with the stage left at Loading until that
        // finishes.
        when {
            store.isBound && store.biometricEnabled -> stage = Stage.Locked
            store.isBound -> restoreSilently()
            else -> stage = Stage.Login
        }
    }

    fun clearError() { error = null; notice = null }

    fun login(identifier: String, code: String, enableBiometric: Boolean, serverUrl: String) {
        // Extra taps are dropped while a request is in flight.
        if (loading) return
        val url = serverUrl.trim().trimEnd('/')
        if (url.isBlank()) { error = "Enter the server address."; return }
        loading = true; error = null; notice = null
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    Api.login(url, identifier.trim(), code.trim(), store.deviceId, store.deviceLabel, enableBiometric)
                }
                val s = parseSession(json)
                store.baseUrl = url
                baseUrl = url
                // The biometric flag is stored only when the device supports it, whatever the user
                // asked for.
                store.biometricEnabled = enableBiometric && biometricAvailable
                store.saveSession(s)
                session = s
                applyCookies(s)
                stage = if (s.user.mustChangePassword) Stage.ChangeCode else Stage.Main
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = e.message ?: "Sign in failed."
            } finally { loading = false }
        }
    }

    private fun restoreSilently() {
        if (loading) return
        loading = true
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    Api.restoreSession(store.baseUrl, store.deviceId, store.token)
                }
                // Failures from parsing and from the network land in the same catch.
                finishSession(parseSession(json))
            } catch (e: Exception) {
                // A failed silent restore drops the saved session and falls back to Login without
                // showing an error.
                store.clearSession(false, true)
                session = null
                stage = Stage.Login
            } finally { loading = false }
        }
    }

    fun unlockWithDevice() {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    Api.restoreSession(store.baseUrl, store.deviceId, store.token)
                }
                finishSession(parseSession(json))
            } catch (e: Exception) {
                // Unlike the silent restore, a failed unlock tells the user why before sending
                // them back to Login.
                error = e.message ?: "Unable to unlock. Please sign in with your code."
                store.clearSession(false, true)
                session = null
                stage = Stage.Login
            } finally { loading = false }
        }
    }

    /**
     * Restore and unlock both finish here. The session is saved to the store before it is exposed,
     * so a restart sees the same state.
     */
    private fun finishSession(s: SessionData) {
        store.saveSession(s)
        store.mustChange = s.user.mustChangePassword
        session = s
        applyCookies(s)
        stage = if (s.user.mustChangePassword) Stage.ChangeCode else Stage.Main
    }

    fun changeCode(current: String, newCode: String, confirm: String) {
        // Checks run in order: format, then match, then difference. The regex must match the whole
        // string, so "12345" and "12a4" both fail at the first check.
        if (!Regex("\\d{4}").matches(newCode)) { error = "Your new code must be exactly 4 digits."; return }
        if (newCode != confirm) { error = "The two codes do not match."; return }
        if (newCode == current) { error = "Choose a different code."; return }
        // With no session there is no token to authenticate the change, so the user is sent back
        // to Login.
        val s = session ?: run { stage = Stage.Login; return }
        loading = true; error = null
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    Api.changeCode(store.baseUrl, store.deviceId, s.token, current, newCode)
                }
                // The user object from the server replaces the cached user, and the existing token
                // and keys are kept.
                val user = json.getJSONObject("user").toUserInfo()
                val updated = s.copy(user = user)
                store.mustChange = false
                store.saveSession(updated)
                session = updated
                stage = Stage.Main
            } catch (e: Exception) {
                error = e.message ?: "Could not change your code."
            } finally { loading = false }
        }
    }

    /**
     * Several schemes take precedence over role: a CLIENT with schemeCount 2 goes to
     * "/auth/my-schemes/".
     */
    fun webHomePath(): String {
        val u = session?.user
        return when {
            u == null -> "/manager/home/"
            u.schemeCount > 1 -> "/auth/my-schemes/"
            u.role == "CLIENT" || (u.canSwitchRole && u.activeRole == "client") -> "/client/"
            u.scheme == null && u.isSystemAdmin -> "/manager/platform/"
            else -> "/manager/home/"
        }
    }

    /**
     * Clearing cookies keeps the WebView from using the session while locked. Unlocking fetches
     * and writes the cookies again.
     */
    fun lock() {
        if (!store.biometricEnabled) { error = "Enable biometric login from the app menu first."; return }
        clearCookies()
        stage = Stage.Locked
    }

    fun signOut(unbind: Boolean) {
        val s = session
        // The remote calls are best effort. Their errors are ignored, and local state is cleared
        // either way.
        viewModelScope.launch {
            try {
                if (unbind && s != null) {
                    withContext(Dispatchers.IO) { Api.unbind(store.baseUrl, store.deviceId, s.token) }
                }
            } catch (_: Exception) { }
            try { withContext(Dispatchers.IO) { Api.logout(store.baseUrl) } } catch (_: Exception) { }
            clearCookies()
            store.clearSession(unbind, true)
            session = null
            error = null
            notice = null
            stage = Stage.Login
        }
    }

    fun updateServer(url: String) {
        val trimmed = url.trim().trimEnd('/')
        // Both http and https are accepted, although the message mentions only https.
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) { error = "Server address must start with https://"; return }
        store.baseUrl = trimmed
        baseUrl = trimmed
        // The stored session is dropped whenever the server address changes.
        store.clearSession(false, true)
        clearCookies()
        session = null
        error = null
        stage = Stage.Login
    }

    fun setBiometric(enabled: Boolean) {
        store.biometricEnabled = enabled && biometricAvailable
        notice = if (store.biometricEnabled) "Biometric unlock enabled." else "Biometric unlock disabled."
    }

    fun onAppBackground() { lastBackgroundAt = System.currentTimeMillis() }

    /**
     * Relocks only from Main with biometrics on, after more than 180,000 ms (three minutes) in the
     * background.
     */
    fun onAppForeground() {
        if (stage == Stage.Main && store.biometricEnabled && lastBackgroundAt > 0 &&
            System.currentTimeMillis() - lastBackgroundAt > 180_000) lock()
    }

    private fun applyCookies(s: SessionData) {
        try {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            val base = store.baseUrl
            // Both cookies are set for the stored base URL at path "/" and marked Secure. The csrf
            // cookie is written only when a value is present.
            cm.setCookie(base, "sessionid=${s.sessionKey}; Path=/; Secure")
            if (s.csrf.isNotBlank()) cm.setCookie(base, "csrftoken=${s.csrf}; Path=/; Secure")
            cm.flush()
        } catch (_: Throwable) { }
    }

    private fun clearCookies() {
        try {
            // This removes every cookie in the WebView, not just the two written in
            // `applyCookies`.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } catch (_: Throwable) { }
    }
}
