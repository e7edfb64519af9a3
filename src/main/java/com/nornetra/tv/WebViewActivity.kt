package com.nornetra.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.chaquo.python.Python

/**
 * Hosts the engine's web UI, served at 127.0.0.1:7474, in a WebView.
 *
 * On the first launch the engine has to unpack, which can take up to a
 * minute; a splash with explicit first-run copy is shown meanwhile.
 */
class WebViewActivity : Activity() {

    companion object {
        // Poll every 500ms up to 3 minutes before giving up and showing an error.
        private const val MAX_ATTEMPTS = 360
        private const val POLL_MS = 500L
    }

    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())
    private val localUrl = "http://127.0.0.1:7474"

    // True until the engine has come up once (persisted) — the first launch
    // shows the extended "takes a minute" copy.
    private var firstRun = false

    private val prefsName = "tta_prefs"
    private val firstRunKey = "first_run_done"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        webView = findViewById(R.id.webview)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
            userAgentString = userAgentString + " NorneTraTV"
        }
        // Focusable in both modes so key navigation reaches the page.
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()

        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // A missing key reads as false, so a fresh install counts as a first run.
        firstRun = !prefs.getBoolean(firstRunKey, false)

        if (firstRun) {
            showSplash("First launch — unpacking the engine. This can take up to a minute. Please wait…")
            Toast.makeText(
                this,
                "First open unpacks the engine — up to a minute on some boxes. The\n" +
                        "timer on screen means it is still working.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            showSplash("Starting NorneTra…")
        }

        // Ensure the foreground engine service is running, then poll for
        // readiness via delayed main-thread callbacks.
        EngineService.start(this)
        waitForEngineThenLoad()
    }

    private fun waitForEngineThenLoad(attempt: Int = 0) {
        // Python may not be started yet while EngineService boots on its own thread. That case, or
        // any lookup failure, is treated as not up.
        val boot = try {
            if (Python.isStarted()) Python.getInstance().getModule("tta_boot") else null
        } catch (_: Throwable) { null }

        val up = boot?.let {
            try {
                // A null or non-true result counts as not up.
                it.callAttr("is_up")?.toBoolean() == true
            } catch (_: Throwable) { false }
        } ?: false

        if (up) {
            if (firstRun) {
                // Recorded only once is_up answers true, so a launch that times out or errors
                // keeps the first-run copy next time.
                getSharedPreferences(prefsName, MODE_PRIVATE).edit().putBoolean(firstRunKey, true).apply()
                firstRun = false
            }
            webView.loadUrl(localUrl)
            webView.requestFocus()
            // Reconcile background sync against the engine's settings.
            (application as? App)?.reconcileNow()
            return
        }

        // A boot exception captured by the service wins over the engine's own last_error. A blank
        // string from both means keep polling.
        val err = EngineService.bootError ?: (boot?.let {
            try { it.callAttr("last_error")?.toString() ?: "" } catch (_: Throwable) { "" }
        } ?: "")
        if (err.isNotBlank()) {
            showError(err)
            return
        }

        if (attempt < MAX_ATTEMPTS) {
            // Each poll reschedules itself on the main looper. onDestroy removes pending callbacks
            // so none runs against a destroyed WebView.
            handler.postDelayed({ waitForEngineThenLoad(attempt + 1) }, POLL_MS)
        } else {
            // 360 * 500 / 1000 = 180 seconds.
            showError("The NorneTra engine did not start within ${MAX_ATTEMPTS * POLL_MS / 1000} seconds.")
        }
    }

    /** Show a simple dark splash message with a running seconds counter (used during boot). */
    private fun showSplash(message: String) {
        val html = """
            <html><head><meta name='viewport' content='width=device-width,initial-scale=1'>
            <style>html,body{margin:0;height:100%;background:#1a1d23;color:#e5a00d;
            font-family:sans-serif}.c{display:flex;height:100%;align-items:center;
            justify-content:center;flex-direction:column;gap:16px}.m{color:#c9ccd1;
            font-size:20px;max-width:80%;text-align:center}.t{color:#6b7280;
            font-size:15px}</style></head><body><div class='c'>
            <div style='font-size:34px;font-weight:700'>NorneTra</div>
            <div class='m'>$message</div><div class='t' id='t'>0s</div></div>
            <script>var n=0;setInterval(function(){n++;
            document.getElementById('t').textContent=n+'s';},1000);</script>
            </body></html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /** Render the captured Python boot error so it's diagnosable without logcat. */
    private fun showError(detail: String) {
        // & is escaped first so the entities added for < and > are not escaped a second time.
        val safe = detail.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val html = """
            <html><head><meta name='viewport' content='width=device-width,initial-scale=1'>
            <style>html,body{margin:0;background:#1a1d23;color:#c9ccd1;
            font-family:sans-serif;padding:24px}h1{color:#e5a00d}
            pre{white-space:pre-wrap;background:#12151a;border:1px solid #2d3139;
            padding:12px;border-radius:8px;font-size:12px;color:#e07a5f}</style></head>
            <body><h1>NorneTra couldn't start</h1>
            <p>The on-device engine failed to boot. Details:</p>
            <pre>$safe</pre></body></html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    // Back: ask the page itself first — the web UI has its own screen stack.
    // Only when the page has nothing else to pop do we background the app.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The callback receives the result JSON-encoded, so only a boolean true arrives as
            // "true". Anything else, including a page without __ttaBack, sends the task to the
            // background rather than finishing the activity.
            webView.evaluateJavascript(
                "(typeof window.__ttaBack==='function' && window.__ttaBack())===true"
            ) { handled ->
                if (handled != "true") moveTaskToBack(true)
            }
            // Consumed at once; the real decision happens later in the callback.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Drops queued polls before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null)
        webView.destroy()
        super.onDestroy()
    }
}
