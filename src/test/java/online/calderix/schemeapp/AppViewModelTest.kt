/*
 * Builds a view model under Robolectric on top of a stored session only. It checks which portal
 * path each role gets and that code changes failing the local rules are refused.
 */
package online.calderix.schemeapp

import androidx.test.core.app.ApplicationProvider
import online.calderix.schemeapp.data.AppStore
import online.calderix.schemeapp.data.parseSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's rules behind its screens. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /** A view model over a stored session of this user; biometric on, so it starts Locked with no server call. */
    private fun vmFor(user: String): AppViewModel {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        AppStore(app).apply {
            biometricEnabled = true
            // The session is parsed the same way a server reply is, with a fixed token and session
            // key. The raw user JSON is spliced in unchanged.
            saveSession(parseSession(JSONObject("""{"token": "t", "session_key": "k", "user": $user}""")))
        }
        return AppViewModel(app)
    }

    @Test fun webHomePathFollowsTheRoleRules() {
        assertEquals("/auth/my-schemes/", vmFor("""{"role": "MANAGER", "scheme_count": 2}""").webHomePath())
        assertEquals("/client/", vmFor("""{"role": "CLIENT"}""").webHomePath())
        // can_switch_role with active_role client outranks the MANAGER role, giving the client
        // home.
        assertEquals("/client/", vmFor("""{"role": "MANAGER", "can_switch_role": true, "active_role": "client"}""").webHomePath())
        assertEquals("/manager/platform/", vmFor("""{"role": "ADMIN", "is_system_admin": true}""").webHomePath())
        // A system admin who has a scheme goes to that scheme's home rather than the platform
        // page.
        assertEquals("/manager/home/", vmFor("""{"role": "ADMIN", "is_system_admin": true, "scheme": {"slug": "a"}}""").webHomePath())
    }

    @Test fun changeCodeRulesStopBeforeAnyCall() {
        val vm = vmFor("""{"role": "CLIENT", "must_change_password": true}""")
        vm.changeCode("1357", "2468", "2469")
        assertEquals("The two codes do not match.", vm.error)
        vm.changeCode("1357", "1357", "1357")
        assertEquals("Choose a different code.", vm.error)
        // Both refusals leave the stage Locked, which is where the stored biometric setting put it
        // at start.
        assertEquals(Stage.Locked, vm.stage)
    }
}
