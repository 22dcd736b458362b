// Stand-in for androidbrowserhelper's TwaLauncher (not on Maven Central): it opens the URL in a
// browser with a plain VIEW intent; the browser that shows a Trusted Web Activity is not rebuilt.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.content.Intent
import android.net.Uri

class TwaLauncher(private val context: Context) {

    fun launch(url: Uri) {
        // The browser selector keeps the app's own https filter from taking the URL back.
        context.startActivity(Intent(Intent.ACTION_VIEW, url).apply {
            selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        })
    }

    fun destroy() {}
}
