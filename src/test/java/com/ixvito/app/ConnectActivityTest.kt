/*
 * Robolectric tests that drive ConnectActivity through launch intents and its form views, and
 * check which activity it starts, what it keeps under "server" in the "ixvito" preferences and
 * which error it shows. A local HTTPS IxvitoServer on a free port answers /app/version, so typed
 * addresses meet a real server. The check runs on another thread, so results are awaited by idling
 * the main looper in a loop. Each test stores or clears the saved server before start, because
 * setup runs onCreate at once. The companion rules and WebAppActivity are also tested directly.
 */
package com.ixvito.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.ixvito.stub.IxvitoServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ixvito", 0)
    /**
     * Port 0 lets the system pick a free port; the version is the app's own, so the check expects
     * a match.
     */
    private val server = IxvitoServer(0, BuildConfigVersion.NAME)
    private val address = "127.0.0.1:${server.port}"
    private val origin = "https://$address"
    /**
     * Binds a free port and closes it at once, leaving a port number with no listener to produce
     * network errors.
     */
    private val closed = ServerSocket(0).use { it.localPort }

    @After
    fun stop() = server.stop()

    /**
     * No link gives ACTION_MAIN with no data, as from the launcher; a link gives ACTION_VIEW with
     * it as data.
     */
    private fun start(link: String? = null) = Robolectric.buildActivity(ConnectActivity::class.java,
        Intent(if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()

    private fun save(origin: String?) = prefs.edit().putString("server", origin).commit()

    private fun ConnectActivity.view(id: Int) = findViewById<View>(id)

    private fun ConnectActivity.text(id: Int) = findViewById<TextView>(id)

    // Polls the main looper until the check's thread has reported, up to a deadline.
    private fun <T : Any> await(result: () -> T?): T {
        // 30 seconds; after that check throws "no result in time".
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs what the check's thread posted to the main looper; the result is read only
            // after that.
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no result in time" }
            Thread.sleep(10)
        }
    }

    /**
     * Yields the started intent and consumes it, so each start is seen once.
     */
    private fun ConnectActivity.opened() = await { shadowOf(this).nextStartedActivity }

    private fun ConnectActivity.send(text: String) {
        text(R.id.address).text = text
        view(R.id.go).performClick()
    }

    private fun ConnectActivity.assertError(input: String?, error: Int) {
        input?.let { send(it) }
        // Waits until the error is visible, then expects the busy view hidden and both inputs
        // enabled again.
        assertEquals(getString(error), await { text(R.id.error).takeIf { it.visibility == View.VISIBLE }?.text?.toString() })
        assertEquals(View.GONE, view(R.id.busy).visibility)
        assertTrue(view(R.id.go).isEnabled && view(R.id.address).isEnabled)
    }

    private fun ConnectActivity.assertFormShows(address: String) {
        assertEquals(View.VISIBLE, view(R.id.form).visibility)
        assertEquals(address, text(R.id.address).text.toString())
        assertNull(shadowOf(this).nextStartedActivity)
    }

    /**
     * A null url means no "url" extra was put, as getStringExtra then returns null.
     */
    private fun assertWebApp(intent: Intent, origin: String, url: String?) {
        assertEquals(WebAppActivity::class.java.name, intent.component?.className)
        assertEquals(origin, intent.getStringExtra("origin"))
        assertEquals(url, intent.getStringExtra("url"))
    }

    @Test
    fun firstStartShowsEmptyForm() {
        start().get().assertFormShows("")
    }

    @Test
    fun savedServerOpensWebApp() {
        save("https://my.example")
        val a = start().get()
        // A saved server opens the web app with no check and no url, and this screen finishes.
        assertWebApp(shadowOf(a).nextStartedActivity, "https://my.example", null)
        assertTrue(a.isFinishing)
    }

    @Test
    fun httpsLinksOfSavedOtherAndUnsafePath() {
        save("https://my.example")
        // A link on the saved origin passes its path and query as the url.
        assertWebApp(shadowOf(start("https://my.example/some/path?x=1").get()).nextStartedActivity,
            "https://my.example", "/some/path?x=1")
        // A link to another host goes to a browser with web=1 added to the query and a browser
        // selector.
        val other = start("https://other.example/a?b=2").get()
        val browser = shadowOf(other).nextStartedActivity
        assertEquals("https://other.example/a?b=2&web=1", browser.dataString)
        assertEquals(setOf(Intent.CATEGORY_APP_BROWSER), browser.selector!!.categories)
        assertTrue(other.isFinishing)
        // A path that starts with "//" fails safePath, so the saved origin opens with no url.
        assertWebApp(shadowOf(start("https://my.example//other.host/x").get()).nextStartedActivity,
            "https://my.example", null)
    }

    @Test
    fun resetLinkShowsFormWithSavedHost() {
        save("https://my.example:8443")
        // With reset the form shows the saved host without its port; the server and path
        // parameters are ignored.
        start("ixvito://connect?reset=1&server=other.example&path=/p").get().assertFormShows("my.example")
    }

    @Test
    fun newLinkToLiveScreenIsRouted() {
        save("https://my.example")
        // Reset keeps the screen alive, so the next link arrives through newIntent.
        val screen = start("ixvito://connect?reset=1")
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://my.example/n")))
        assertWebApp(shadowOf(screen.get()).nextStartedActivity, "https://my.example", "/n")
    }

    @Test
    fun webAppLaunchesOriginAndUrl() {
        // Each pair is an url extra and the expected launched URL; with no url the origin alone is
        // opened.
        for ((url, launched) in listOf("/p?x=1" to "https://my.example/p?x=1", null to "https://my.example")) {
            val intent = Intent().putExtra("origin", "https://my.example").putExtra("url", url)
            val web = Robolectric.buildActivity(WebAppActivity::class.java, intent).setup().get()
            assertEquals(launched, shadowOf(web).nextStartedActivity.dataString)
        }
    }

    @Test
    fun rules() = with(ConnectActivity) {
        // Trims, lowercases and adds https; port 443 and any path are dropped, other ports kept.
        // http, a single label, userinfo and blank input all give null.
        assertEquals("https://my.example", normalizeOrigin(" My.Example "))
        assertEquals("https://my.example", normalizeOrigin("https://my.example:443/x"))
        assertEquals("https://my.example:8443", normalizeOrigin("my.example:8443"))
        for (bad in listOf("http://my.example", "localhost", "https://u:p@my.example", " ")) {
            assertNull(bad, normalizeOrigin(bad))
        }
        assertTrue(safePath("/a?b=1"))
        // A path needs one leading slash and no backslash; a path of 512 characters is refused.
        for (bad in listOf("a", "//other.host/x", "/a\\b", "/" + "a".repeat(511))) assertFalse(bad, safePath(bad))
        // The path keeps its percent encoding and its query; an URI with no path gives null.
        assertEquals("/a%20b?c=1", pathOf(Uri.parse("https://my.example/a%20b?c=1")))
        assertNull(pathOf(Uri.parse("https://my.example")))
    }

    @Test
    fun typedAddressConnectsByButtonGoAndEnterDown() {
        // Builds a press that sends an Enter key event with the given action to the address field.
        val enter = { action: Int -> { a: ConnectActivity -> a.view(R.id.address).dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ENTER)) } }
        for (press in listOf({ a: ConnectActivity -> a.view(R.id.go).performClick() },
                { a -> a.text(R.id.address).onEditorAction(EditorInfo.IME_ACTION_GO) }, enter(KeyEvent.ACTION_DOWN))) {
            // Cleared per round, so each press starts from the empty form.
            save(null)
            val a = start().get()
            a.text(R.id.address).text = address
            press(a)
            // While checking, busy shows and both inputs are disabled.
            assertEquals(View.VISIBLE, a.view(R.id.busy).visibility)
            assertFalse(a.view(R.id.go).isEnabled || a.view(R.id.address).isEnabled)
            assertWebApp(a.opened(), origin, null)
            // The origin is saved only after the check succeeds.
            assertEquals(origin, prefs.getString("server", null))
        }
        // Enter's key-up, after a handled key-down, does not connect again.
        save(null)
        val a = start().get()
        enter(KeyEvent.ACTION_DOWN)(a)
        // The empty address showed an error on key-down; hiding it by hand makes any second
        // attempt on key-up show it again.
        a.view(R.id.error).visibility = View.GONE
        enter(KeyEvent.ACTION_UP)(a)
        assertEquals(View.GONE, a.view(R.id.error).visibility)
    }

    @Test
    fun connectErrorsLeaveFormUsable() {
        val a = start().get()
        // Empty, http and localhost addresses are refused with error_address.
        for (bad in listOf("", "http://$address", "localhost:${server.port}")) {
            a.send(bad)
            // Refused before any request: the error is there without a thread to wait for.
            assertEquals(View.VISIBLE, a.view(R.id.error).visibility)
            assertEquals(a.getString(R.string.error_address), a.text(R.id.error).text.toString())
        }
        // Without this context the server answers 404.
        server.https.removeContext("/app/version")
        a.assertError(address, R.string.error_not_ixvito)
        // A redirect to a working server still counts as not Ixvito, so it must not be followed.
        val moved = IxvitoServer(0, BuildConfigVersion.NAME)
        var status = 302
        server.https.createContext("/app/version") {
            it.responseHeaders.add("Location", "https://127.0.0.1:${moved.port}/app/version")
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        a.assertError(address, R.string.error_not_ixvito)
        // 200 with no body gives no latest_version.
        status = 200 // without latest_version
        a.assertError(address, R.string.error_not_ixvito)
        moved.stop()
        a.assertError("127.0.0.1:$closed", R.string.error_network)
        // No failure stores anything.
        assertNull(prefs.getString("server", null))
    }

    @Test
    fun linkWithoutSavedServerConnectsFirstAndKeepsPathForRetry() {
        // With nothing saved, a link checks its origin first, then opens with its path.
        assertWebApp(start("$origin/some/path?x=1").get().opened(), origin, "/some/path?x=1")
        save(null)
        // A failed link keeps its path; the next typed address that passes opens with it.
        val a = start("https://127.0.0.1:$closed/some/path").get()
        a.assertError(null, R.string.error_network)
        a.send(address)
        assertWebApp(a.opened(), origin, "/some/path")
    }

    @Test
    fun connectLinkConnectsInOneTap() {
        // Each pair is an extra query and the expected url; a "//" path is dropped.
        for ((query, url) in listOf("&path=/p" to "/p", "" to null, "&path=//evil.example/p" to null)) {
            save(null)
            assertWebApp(start("ixvito://connect?server=$address$query").get().opened(), origin, url)
        }
    }
}
