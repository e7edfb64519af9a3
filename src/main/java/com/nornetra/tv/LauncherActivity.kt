package com.nornetra.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Boots the foreground EngineService, then hands off to WebViewActivity,
 * which renders the app UI.
 */
class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EngineService.start(this)
        startActivity(Intent(this, WebViewActivity::class.java))
        // Finished at once because it has no UI of its own and should not stay on the back stack.
        finish()
    }
}
