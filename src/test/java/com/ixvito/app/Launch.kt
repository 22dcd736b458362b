/*
 * Runs the app against IxvitoServer on the port in -Dport (default 8443) and plays each
 * space-separated item of -Dinput. An item with "://" arrives as a VIEW link; any other is typed
 * into the address field and sent with the go button. One ConnectActivity is reused while it is
 * not finishing; otherwise a new one is built. After each item it waits for the check, then prints
 * the form state or the started intent, and for WebAppActivity also the URL it launches.
 */
package com.ixvito.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixvito.stub.IxvitoServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app in its host, as on a phone: `mvn test -Dtest=Launch -Dinput="…"` (see the README). */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run() {
        val server = IxvitoServer(System.getProperty("port", "8443").toInt(), BuildConfigVersion.NAME)
        var screen: ActivityController<ConnectActivity>? = null
        for (input in System.getProperty("input", "").split(" ").filter { it.isNotEmpty() }) {
            println("> $input")
            // A finishing screen is not reused; the next item builds a fresh one.
            val live = screen?.takeUnless { it.get().isFinishing }
            val tapped = "://" in input
            val intent = if (tapped) Intent(Intent.ACTION_VIEW, Uri.parse(input)) else Intent(Intent.ACTION_MAIN)
            // A link to a live screen goes through newIntent; typed text reuses it as is.
            screen = when {
                live == null -> Robolectric.buildActivity(ConnectActivity::class.java, intent).setup()
                tapped -> live.newIntent(intent)
                else -> live
            }
            val a = screen.get()
            val address = a.findViewById<TextView>(R.id.address)
            val error = a.findViewById<TextView>(R.id.error)
            fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
            // A finishing screen already started something, so nothing is typed.
            if (!tapped && !a.isFinishing) {
                address.text = input
                a.findViewById<View>(R.id.go).performClick()
            }
            // The check runs on its own thread and reports to the main looper.
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            // Idles at least once; stops when an intent is queued (peek leaves it there) or busy
            // is hidden, with no deadline.
            while (shadowOf(a).peekNextStartedActivity() == null && shown(R.id.busy))
            val started = shadowOf(a).nextStartedActivity
            if (started == null) {
                println("form shown: ${shown(R.id.form)}, address: '${address.text}', error: '${if (shown(R.id.error)) error.text else ""}'")
                continue
            }
            println("started: ${started.component?.className ?: started.action} ${started.dataString ?: ""} ${started.extras ?: ""}")
            if (started.component?.className == WebAppActivity::class.java.name) {
                val web = Robolectric.buildActivity(WebAppActivity::class.java, started).setup().get()
                println("launched: ${shadowOf(web).nextStartedActivity.dataString}")
            }
        }
        server.stop()
    }
}
