/*
 * Runs MainActivity under Robolectric with Compose test rules against a StubServer on a local
 * port. The tests cover start-up routing, sign-in, the forced code change, lock and unlock, the
 * portal WebView and its menu, sign-out, server changes and auto-lock. Each test gets a fresh
 * server in setUp and must call launch before reading vm or webView; tearDown closes that scenario
 * and stops the server. AppStore and CookieManager are read directly to check what the app left
 * behind.
 */
package online.calderix.schemeapp

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import online.calderix.schemeapp.data.Api
import online.calderix.schemeapp.data.ApiException
import online.calderix.schemeapp.data.AppStore
import online.calderix.schemeapp.data.SessionData
import online.calderix.schemeapp.data.parseSession
import org.hamcrest.CoreMatchers.containsString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThat
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubServer

/** What the app does, run as a user runs it: MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val store by lazy { AppStore(app) }
    private lateinit var stub: StubServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // lifecycle keeps the first test's Application in a static factory: drop it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        stub = StubServer()
    }

    @After fun tearDown() {
        // tearDown relies on every test having called launch; otherwise reading the lateinit
        // scenario throws.
        scenario.close()
        stub.stop()
    }

    private fun launch(biometricHardware: Boolean = false) {
        // This is set before launch, so the activity sees the chosen biometric capability on its
        // very first screen.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometricHardware)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private val vm: AppViewModel
        get() {
            lateinit var vm: AppViewModel
            // ViewModelProvider on the activity returns the instance the screens already use
            // rather than creating a new one.
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            return vm
        }

    private fun webView(): WebView {
        // Searches the view tree depth-first for the first WebView. The !! makes the test fail
        // when no WebView is on screen.
        fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
        lateinit var web: WebView
        scenario.onActivity { web = it.window.decorView.find()!! }
        return web
    }

    /**
     * Waits up to 10 seconds for a node whose text or content description matches exactly, because
     * screens change only after HTTP round trips to the server.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds a field by its label and replaces its whole text, so typing into an already filled
     * field leaves only the new text.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * hasClickAction stops plain text with the same words from matching, such as the Sign in title
     * above the Sign in button.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("App menu").performClick()
        click(item)
    }

    private fun signIn(identifier: String, code: String, server: String = stub.url, biometric: Boolean = false) {
        type("Server address", server)
        type("Username, phone or email", identifier)
        type("4-digit code", code)
        // The biometric switch is the only toggleable node on the sign-in screen, and it responds
        // only when launch gave biometric hardware.
        if (biometric) compose.onNode(isToggleable()).performClick()
        click("Sign in")
    }

    /** A device already bound, as a sign-in before this start left it. */
    private fun bind(identifier: String, code: String, biometric: Boolean = false): SessionData {
        // Signs in through Api directly, then writes the store fields the app reads at start. The
        // next launch finds a bound device without going through the UI.
        val s = parseSession(Api.login(stub.url, identifier, code, store.deviceId, store.deviceLabel, biometric))
        store.baseUrl = stub.url
        store.biometricEnabled = biometric
        store.saveSession(s)
        return s
    }

    @Test fun startRoutesFromWhatTheStoreHolds() {
        launch()
        // An empty store starts on the sign-in screen.
        waitFor("Server address")
        scenario.close()

        bind("grace", "2468")
        launch()
        // A bound store with biometrics off opens straight into the portal.
        waitFor("App menu")
        assertEquals(Stage.Main, vm.stage)
        scenario.close()

        val s = bind("grace", "2468")
        // The server drops the binding while the store still holds it.
        Api.unbind(stub.url, store.deviceId, s.token)
        // The server handles each request inside synchronized on itself. Holding that lock delays
        // the session restore, so the first frame, with its fixed title, can be checked before the
        // refusal arrives.
        synchronized(stub) {
            launch()
            compose.onNodeWithText("Scheme Manager").assertExists()
        }
        waitFor("Server address")
        assertFalse(store.isBound)
    }

    @Test fun signInChecksTheAddressAndTheCode() {
        launch()
        signIn("grace", "2468", server = " ")
        waitFor("Enter the server address.")
        signIn("grace", "0000")
        waitFor("Invalid identifier or code.")
        // Signs in by email with a trailing slash on the address; the stored baseUrl comes back
        // without the slash.
        signIn("grace@riverside.test", "2468", server = stub.url + "/")
        waitFor("App menu")
        assertEquals(stub.url, vm.baseUrl)
        assertTrue(store.isBound)
    }

    @Test fun changeCodeIsForcedAndTheServerKeepsTheNewOne() {
        launch()
        signIn("tom", "1357")
        waitFor("Change your code")
        fun change(current: String, new: String, confirm: String) {
            type("Current code", current)
            type("New code", new)
            type("Confirm new code", confirm)
            click("Change code")
        }
        // The expected text differs from what the server would answer for a three-digit code, so
        // this refusal comes from the view model before any request.
        change("1357", "246", "246")
        waitFor("Your new code must be exactly 4 digits.")
        change("0000", "2468", "2468")
        waitFor("Your current code is incorrect.")
        change("1357", "2468", "2468")
        waitFor("App menu")
        assertEquals(stub.url + "/client/", shadowOf(webView()).lastLoadedUrl)
        // This sign-in from another device throws unless the server kept the new code.
        Api.login(stub.url, "tom", "2468", "another-device", "", false)
    }

    @Test fun lockScreenShowsTheSchemeAndUnlocksWithBiometrics() {
        bind("grace", "2468", biometric = true)
        launch(biometricHardware = true)
        waitFor("Welcome back, Grace Mwangi")
        // The logo loads asynchronously. The wait ends once an Image whose description is the
        // scheme's name replaces the letter circle.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Riverside Savings")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Riverside Savings").assertExists()
        // Completes the pending biometric prompt as a successful scan.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("App menu")
    }

    @Test fun unlockThatTheServerRefusesGoesToLoginWithItsError() {
        val s = bind("grace", "2468", biometric = true)
        Api.unbind(stub.url, store.deviceId, s.token)
        launch(biometricHardware = true)
        waitFor("Welcome back, Grace Mwangi")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The server's own 401 text reaches the sign-in screen.
        waitFor("This device is not signed in. Please sign in with your code.")
        compose.onNodeWithText("Server address").assertExists()
    }

    @Test fun portalOpensTheRoleHomeWithTheSessionCookies() {
        launch()
        signIn("root", "9999")
        waitFor("App menu")
        val web = webView()
        assertEquals(stub.url + "/manager/platform/", shadowOf(web).lastLoadedUrl)
        // The cookie is looked up under the https form of the server address.
        val cookies = CookieManager.getInstance().getCookie(stub.url.replace("http:", "https:"))
        assertThat(cookies, containsString("sessionid=" + vm.session!!.sessionKey))
        menu("Sign out")
        waitFor("Server address")
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test fun appMenuOpensTheSessionsItems() {
        launch()
        signIn("grace", "2468")
        waitFor("App menu")
        menu("Loans")
        assertEquals(stub.url + "/manager/loans/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun appMenuTurnsBiometricsOnAndLocks() {
        launch(biometricHardware = true)
        signIn("grace", "2468")
        waitFor("App menu")
        menu("Lock now")
        // With biometrics off, Lock now shows a message and stays in the portal.
        waitFor("Enable biometric login from the app menu first.")
        menu("Biometric unlock")
        waitFor("Biometric unlock enabled.")
        menu("Lock now")
        waitFor("Welcome back, Grace Mwangi")
    }

    @Test fun signOutClearsTheSessionAndUnbindReplacesTheDevice() {
        launch()
        signIn("grace", "2468")
        waitFor("App menu")
        menu("Sign out")
        waitFor("Server address")
        assertFalse(store.isBound)
        // Signing out clears the session cookie as well as the store.
        assertNull(CookieManager.getInstance().getCookie(stub.url.replace("http:", "https:")))

        val device = store.deviceId
        signIn("grace", "2468")
        waitFor("App menu")
        val token = store.token
        menu("Sign out and unbind this device")
        waitFor("Server address")
        // Unbinding gives the device a new id. The old id and token together now get 401 from the
        // session restore.
        assertNotEquals(device, store.deviceId)
        assertEquals(401, assertThrows(ApiException::class.java) { Api.restoreSession(stub.url, device, token) }.code)
    }

    @Test fun serverAddressIsCheckedThenStoredAndSignsOut() {
        launch()
        signIn("grace", "2468")
        waitFor("App menu")
        fun setServer(url: String) {
            menu("Server address")
            type("Server address", url)
            click("Save")
        }
        setServer("ftp://files.test")
        waitFor("Server address must start with https://")
        setServer(stub.url + "/")
        // A valid address is stored without its trailing slash and signs out, which brings back
        // the sign-in screen.
        waitFor("Username, phone or email")
        assertEquals(stub.url, vm.baseUrl)
        assertFalse(store.isBound)
    }

    // Instrumented, the app's System.currentTimeMillis() reads Robolectric's clock, which the test moves.
    @Config(instrumentedPackages = ["online.calderix.schemeapp"])
    @Test fun autoLocksAfterMoreThanThreeMinutesAway() {
        launch(biometricHardware = true)
        signIn("grace", "2468", biometric = true)
        waitFor("App menu")
        fun away(seconds: Long) {
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(seconds, TimeUnit.SECONDS)
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
        // Each away call pauses the activity, moves the clock and resumes it. 170 seconds keeps
        // the portal open; 181 seconds, over 180, locks it.
        away(170)
        assertEquals(Stage.Main, vm.stage)
        away(181)
        waitFor("Welcome back, Grace Mwangi")
    }
}
