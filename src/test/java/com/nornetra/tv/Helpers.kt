package com.nornetra.tv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

const val ENGINE = "http://127.0.0.1:7474"

fun launchUi(): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

fun webOf(activity: Activity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webview))

/** What the WebView shows: the URL that it loaded, else the HTML of the splash or error page. */
fun shown(activity: Activity): String =
    webOf(activity).run { lastLoadedUrl ?: lastLoadDataWithBaseURL.data }

/** Runs the main looper's polls in step with real time until the condition holds. */
fun until(condition: () -> Boolean) {
    repeat(300) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }
    throw AssertionError("condition not met in 30 s")
}

/** GETs an engine page, or POSTs the form when one is given. */
fun http(path: String, form: String? = null): String {
    val c = URL(ENGINE + path).openConnection() as HttpURLConnection
    if (form != null) {
        c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
    }
    return c.inputStream.bufferedReader().use { it.readText() }
}

/** Whether the app's background-sync work is scheduled in the WorkManager stand-in. */
fun syncScheduled(context: Context): Boolean {
    val manager = WorkManager.getInstance(context)
    val work = WorkManager::class.java.getDeclaredField("work").apply { isAccessible = true }
    return synchronized(manager) { (work.get(manager) as Map<*, *>).containsKey("tta-background-sync") }
}
