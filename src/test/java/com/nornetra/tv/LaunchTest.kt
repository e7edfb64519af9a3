/*
 * Drives a normal first launch and the Back key under Robolectric. The launcher must start
 * EngineService and WebViewActivity and then finish. The test builds both from the recorded
 * intents, waits until the WebView loads the engine URL, and then checks the first-run flag, the
 * home page and the scheduled sync.
 */
package com.nornetra.tv

import android.app.Notification
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchBootsTheEngineAndLoadsItsUi() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Robolectric only records these intents, so the service and the activity are built from
        // them by hand below.
        val serviceIntent = shadowOf(launcher).nextStartedService
        val uiIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(EngineService::class.java.name, serviceIntent.component!!.className)
        assertEquals(WebViewActivity::class.java.name, uiIntent.component!!.className)
        assertTrue(launcher.isFinishing)

        val service = Robolectric.buildService(EngineService::class.java, serviceIntent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("NorneTra running", notification.extras.getString(Notification.EXTRA_TITLE))

        val ui = Robolectric.buildActivity(WebViewActivity::class.java, uiIntent).setup().get()
        assertTrue(webOf(ui).lastLoadDataWithBaseURL.data.contains("First launch — unpacking the engine."))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("First open unpacks the engine"))

        until { shown(ui) == ENGINE }
        assertTrue(ui.getSharedPreferences("tta_prefs", 0).getBoolean("first_run_done", false))
        assertTrue(http("/").contains("Version 3.15, sideloaded"))
        // Sync stays on by default, so reconciliation keeps the work.
        Thread.sleep(1000)
        assertTrue(syncScheduled(ui))

        // A second launch, with first_run_done now set, gets the plain start splash instead of the
        // first-launch one.
        val again = launchUi()
        assertTrue(webOf(again).lastLoadDataWithBaseURL.data.contains("Starting NorneTra…"))
    }

    @Test
    fun backAsksThePageFirst() {
        val ui = launchUi()
        assertTrue(ui.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        val answer = webOf(ui).lastEvaluatedJavascriptCallback
        // The callback receives the script's result as JSON text. "true" means the page handled
        // Back, so the task stays where it is. "null" means the page did not handle it, so the
        // task moves to the back.
        answer.onReceiveValue("true")
        assertFalse(shadowOf(ui).isTaskMovedToBack)
        answer.onReceiveValue("null")
        assertTrue(shadowOf(ui).isTaskMovedToBack)
    }
}
