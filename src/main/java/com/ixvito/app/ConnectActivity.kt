package com.ixvito.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.androidbrowserhelper.trusted.TwaLauncher
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pantalla de conexión. Al servidor se llega por un enlace externo
 * (`https://<servidor>/…` o `ixvito://connect?server=…`) o, la primera vez,
 * pidiendo la dirección.
 *
 * Al tocar un enlace del servidor, Android abre ESTA actividad; si ya hay
 * servidor guardado va derecho a `WebAppActivity` a esa ruta. Sin servidor
 * guardado se conecta primero y la ruta pendiente se abre al conectar.
 */
class ConnectActivity : Activity() {

    private var launcher: TwaLauncher? = null
    // Ruta de un enlace que abrió la app sin servidor guardado: se conecta
    // primero y se abre después.
    private var pendingPath: String? = null
    private lateinit var address: EditText
    private lateinit var error: TextView
    private lateinit var go: Button
    private lateinit var busy: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)
        address = findViewById(R.id.address)
        error = findViewById(R.id.error)
        go = findViewById(R.id.go)
        busy = findViewById(R.id.busy)

        go.setOnClickListener { connect(address.text.toString()) }
        address.setOnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            // Only ACTION_DOWN of the enter key counts. The matching key-up, which also arrives
            // with IME_ACTION_GO on a Go field, would otherwise start a second connect.
            if ((actionId == EditorInfo.IME_ACTION_GO && event == null) || enter) {
                connect(address.text.toString()); true
            } else false
        }

        route(intent?.data)
    }

    // Llega aquí cuando ya hay una instancia viva y se toca otro enlace del
    // servidor: se reencamina sin recrear la actividad.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest link.
        setIntent(intent)
        route(intent.data)
    }

    // Decide qué mostrar según el enlace de entrada y si hay servidor guardado.
    private fun route(link: Uri?) {
        val saved = savedServer()
        // Any path left over from an earlier intent is cleared so it cannot open on a later
        // connection.
        pendingPath = null
        // Enlace https del servidor: se abre sin pasar por el formulario,
        // directamente en esa ruta.
        if (link?.scheme == "https") {
            // The link's origin is rebuilt from its host and port and passed through
            // normalizeOrigin, so it compares equal to the saved server. Uri.port is -1 when the
            // link has no port.
            val origin = normalizeOrigin(
                "https://${link.host}" + if (link.port > 0) ":${link.port}" else ""
            )
            val path = pathOf(link)
            if (origin != null && path != null) {
                openLink(origin, path, saved, link)
                return
            }
        }
        // Enlace de conexión (esquema ixvito://connect?server=…): se conecta con
        // un toque, sin pedir la dirección a tecleo.
        // `reset` muestra el formulario aunque haya servidor guardado.
        if (link?.scheme == "ixvito" && link.host == "connect") {
            // `reset` takes precedence over `server` and `path` in the same link.
            if (link.getQueryParameter("reset") != null) {
                showForm(saved); return
            }
            val server = link.getQueryParameter("server")
            // Una ruta inválida se descarta: el enlace nunca debe poder desviar
            // a la app a rutas ajenas del servidor.
            val path = link.getQueryParameter("path")?.takeIf { safePath(it) }
            val origin = server?.let { normalizeOrigin(it) }
            if (origin != null && path != null) {
                openLink(origin, path, saved, Uri.parse(origin + path))
                return
            }
            // Enlace incompleto: se prefiere el servidor del enlace a uno guardado.
            if (!server.isNullOrBlank()) {
                connect(server); return
            }
        }
        if (saved != null) open(saved) else showForm(null)
    }

    // Dirige un enlace resuelto (origen https + ruta validada): sin servidor
    // guardado se conecta primero y la ruta queda pendiente; con el mismo
    // servidor se abre esa ruta; con otro distinto, en el navegador.
    private fun openLink(origin: String, path: String, saved: String?, link: Uri) {
        when {
            // connect() runs in the background. The pending path is used only if the check returns
            // OK.
            saved == null -> { pendingPath = path; connect(origin) }
            saved == origin -> open(saved, path)
            else -> openInBrowser(link)
        }
    }

    // Otro servidor: se manda al navegador real, marcado con `?web=1`.
    private fun openInBrowser(link: Uri) {
        val web = link.buildUpon().appendQueryParameter("web", "1").build()
        val intent = Intent(Intent.ACTION_VIEW, web)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .apply {
                // The selector limits the choice to browser apps, so the link is not handed back
                // to this activity, which also handles these https links.
                selector = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_APP_BROWSER)
            }
        try {
            startActivity(intent)
        } catch (_: Exception) {
            // Sin navegador instalado: no hay adónde; se cierra en silencio.
        }
        // This screen closes even when no browser could take the link.
        finish()
    }

    private fun showForm(prefill: String?) {
        findViewById<View>(R.id.form).visibility = View.VISIBLE
        // Existing text is never overwritten, and only the host of the saved origin is shown.
        if (prefill != null && address.text.isEmpty()) {
            address.setText(Uri.parse(prefill).host ?: "")
        }
        setBusy(false)
    }

    private fun setBusy(on: Boolean) {
        busy.visibility = if (on) View.VISIBLE else View.GONE
        go.isEnabled = !on
        address.isEnabled = !on
    }

    private fun connect(raw: String) {
        // The form is shown here because route() can call connect() before showForm ever runs.
        findViewById<View>(R.id.form).visibility = View.VISIBLE
        error.visibility = View.GONE
        val origin = normalizeOrigin(raw)
        if (origin == null) { showError(R.string.error_address); return }

        setBusy(true)
        // The network check runs off the main thread. Every outcome returns to the UI thread
        // because it touches views.
        Thread {
            when (checkServer(origin)) {
                Check.OK -> runOnUiThread {
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().putString(KEY_SERVER, origin).apply()
                    // Si se llegó por un enlace, se va a esa ruta.
                    open(origin, pendingPath)
                    // pendingPath is cleared only after a successful check. If the check fails,
                    // the path stays pending for a retry from the form.
                    pendingPath = null
                }
                Check.NOT_IXVITO -> runOnUiThread {
                    setBusy(false); showError(R.string.error_not_ixvito)
                }
                Check.UNREACHABLE -> runOnUiThread {
                    setBusy(false); showError(R.string.error_network)
                }
            }
        }.start()
    }

    private fun showError(text: Int) {
        error.setText(text)
        error.visibility = View.VISIBLE
    }

    /** Lanza la experiencia de pantalla completa y cierra esta pantalla. */
    private fun open(origin: String, path: String? = null) {
        // The form stays disabled while the next screen starts, so it cannot be submitted twice.
        setBusy(true)
        val intent = Intent(this, WebAppActivity::class.java).putExtra("origin", origin)
        // Si hay ruta (enlace profundo) se abre directamente.
        if (path != null) {
            intent.putExtra("url", path)
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        launcher?.destroy()
        super.onDestroy()
    }

    private fun savedServer(): String? =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_SERVER, null)

    private enum class Check { OK, NOT_IXVITO, UNREACHABLE }

    // Sonda = el endpoint de versión: validarlo demuestra que hay un servidor
    // Ixvito, no cualquier sitio, y comprueba la red.
    private fun checkServer(origin: String): Check = try {
        val url = URL("$origin/app/version?current_version=${BuildConfigVersion.NAME}")
        // Each timeout is 10 s, so a silent server can take about 20 s to report UNREACHABLE.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = false
        }
        try {
            // Las redirecciones no se siguen: cualquier respuesta distinta de 200
            // queda como NOT_IXVITO.
            if (conn.responseCode == HttpURLConnection.HTTP_OK &&
                conn.inputStream.bufferedReader().use { it.readText() }
                    .contains("\"latest_version\"")
            ) Check.OK else Check.NOT_IXVITO
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        Check.UNREACHABLE
    }

    companion object {
        private const val PREFS = "ixvito"
        private const val KEY_SERVER = "server"

        // Ruta de un enlace del servidor válida para conservarla al abrir:
        // relativa al origen, sin //host (que cambiaría de servidor al concatenar)
        // ni caracteres normalizables con trampa (\ → /).
        fun safePath(path: String): Boolean =
            path.startsWith("/") && !path.startsWith("//") &&
                !path.contains('\\') && path.length < 512

        // Ruta + query del enlace; null si escapa al formato conservable.
        fun pathOf(link: Uri): String? {
            // The encoded forms keep the percent-escapes as they arrived. A link with no path
            // returns null.
            val path = link.encodedPath ?: return null
            val query = link.encodedQuery
            val full = path + (if (query == null) "" else "?$query")
            // For example, "/a?b=1" is kept, while "//other.host/x" and "/a\b" return null.
            return full.takeIf { safePath(it) }
        }

        /**
         * Normaliza la entrada (dominio pelado, con/sin esquema) a un origen
         * https limpio. Solo hosts con punto sobre https: una dirección mal puesta
         * no dispara peticiones de texto claro.
         */
        fun normalizeOrigin(raw: String): String? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            val withScheme = if ("://" in s) s else "https://$s"
            val uri = Uri.parse(withScheme)
            val host = uri.host?.lowercase() ?: return null
            val scheme = uri.scheme?.lowercase()
            // https + host con punto (no un nombre local) y sin credenciales.
            if (scheme != "https" || "." !in host || uri.userInfo != null) return null
            val port = uri.port.takeIf { it > 0 && it != 443 }
            return "https://$host" + (port?.let { ":$it" } ?: "")
        }
    }
}
