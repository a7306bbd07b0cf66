/*
 * Calls Api, the parsers and the version fetchers directly against a StubServer, with no activity.
 * The tests check stat labels, user parsing, version reads, error messages and how parsers drop
 * incomplete entries. A second server is stopped as soon as it is created, so its address refuses
 * connections and exercises the unreachable paths.
 */
package online.calderix.schemeapp.data

import kotlinx.coroutines.runBlocking
import online.calderix.schemeapp.ui.fetchLatestVersion
import online.calderix.schemeapp.ui.fetchVersion
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.StubServer

/** The data layer's public calls against the server stand-in, and the parsing and error rules. */
class ApiTest {
    private val stub = StubServer()
    private val gone = StubServer().apply { stop() }.url

    @After fun stop() = stub.stop()

    private fun session() = parseSession(Api.login(stub.url, "grace", "2468", "device-1", "Test", false))

    @Test fun dashboardStatsAreLabelledInTheCodesOrder() {
        val s = session()
        val stats = parseStats(Api.dashboard(stub.url, "device-1", s.token, s.sessionKey))
        assertEquals(
            listOf("Clients", "Total savings", "Active loans", "Outstanding", "Pending applications", "Transactions", "Total deposits"),
            stats.map { it.label },
        )
        // The first stat keeps its key, gets its label and carries its number as a string.
        assertEquals(Stat("clients", "Clients", "2"), stats[0])
    }

    @Test fun meAnswersTheSignedInUser() {
        val s = session()
        assertEquals("Grace Mwangi", Api.me(stub.url, "device-1", s.token, s.sessionKey).getJSONObject("user").toUserInfo().name)
    }

    @Test fun latestVersionOrNullWhenUnreachable() = runBlocking {
        assertEquals("1.4.2", fetchLatestVersion(stub.url))
        assertEquals("1.4.2", fetchVersion(stub.url))
        assertNull(fetchLatestVersion(gone))
        assertNull(fetchVersion(gone))
    }

    @Test fun errorsCarryTheServersTextElseAPlainOne() {
        fun fail(call: () -> Unit) = assertThrows(ApiException::class.java, call)
        assertEquals("Invalid identifier or code.", fail { Api.login(stub.url, "grace", "0000", "d", "", false) }.message)
        // The /manager prefix takes the call off /api/, so the server answers with an HTML 404
        // page. With no JSON error text to use, the message is built from the status.
        assertEquals("Request failed (HTTP 404)", fail { Api.me(stub.url + "/manager", "d", "t") }.message)
        // A refused connection carries code -1 instead of an HTTP status.
        assertEquals(-1, fail { Api.me(gone, "d", "t") }.code)
        assertEquals("Enter a valid server address, e.g. https://panel.example", fail { Api.version("portal") }.message)
    }

    @Test fun parsersSkipWhatIsMissing() {
        val menus = JSONArray("""[{"group": "A", "items": [{"title": "No path"}, {"key": "k", "title": "T", "path": "/p/"}]},
            {"group": "Empty", "items": [{"title": "x"}]}]""")
        // Items with no path are dropped, and a group left with no items is dropped along with
        // them.
        assertEquals(listOf(MenuGroup("A", listOf(MenuItem("k", "T", "/p/")))), parseMenus(menus))
        val stats = JSONObject("""{"stats": {"other": 1, "balance": 5, "clients": null}}""")
        // Only keys that have a known label survive, and a null value is skipped. The balance key
        // gets the label My balance.
        assertEquals(listOf(Stat("balance", "My balance", "5")), parseStats(stats))
    }
}
