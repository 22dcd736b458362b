package com.ixvito.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.google.androidbrowserhelper.trusted.TwaLauncher

/** La experiencia de pantalla completa: la app web del servidor como Trusted Web Activity. */
class WebAppActivity : Activity() {

    private var launcher: TwaLauncher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `url` es ruta + query relativa al origen; sin ella se abre el origen.
        val url = intent.getStringExtra("origin") + (intent.getStringExtra("url") ?: "")
        launcher = TwaLauncher(this).apply { launch(Uri.parse(url)) }
    }

    override fun onDestroy() {
        launcher?.destroy()
        super.onDestroy()
    }
}
