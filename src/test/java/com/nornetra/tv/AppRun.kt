package com.nornetra.tv

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (`mvn test -Dtest=AppRun`; the plain test run leaves it out): launches it as
 * Android would, under Robolectric, prints what the WebView shows as it changes, and runs on with
 * the engine's UI at http://127.0.0.1:7474 until Ctrl-C.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Robolectric.buildService(EngineService::class.java, shadowOf(launcher).nextStartedService).create()
        val ui = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(launcher).nextStartedActivity)
            .setup().get()
        val text = Regex("<div class='m'>(.*?)</div>|<pre>(.*?)</pre>", RegexOption.DOT_MATCHES_ALL)
        val seen = mutableSetOf<String>()
        while (true) {
            val web = webOf(ui)
            val page = web.lastLoadDataWithBaseURL?.data?.let { text.find(it)?.groupValues?.drop(1)?.joinToString("") }
            for (now in listOfNotNull(page, web.lastLoadedUrl)) if (seen.add(now)) println("NorneTra shows: $now")
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }
}
