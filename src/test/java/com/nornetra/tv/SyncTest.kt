package com.nornetra.tv

import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication() as App

    private fun file(name: String) = File(app.filesDir, name)

    @Test
    fun settingsDriveTheScheduledSync() {
        // Port 0 makes the system pick a free port, which is read back into url.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { b -> b.write("hello".toByteArray()) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        // Marks the app as installed from the Play Store, which the engine's home page must then
        // report.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "", "com.android.vending")
        Robolectric.buildService(EngineService::class.java).create()
        until { runCatching { http("/") }.isSuccess }
        assertTrue(http("/").contains("installed from the Play Store"))

        val defaults = file("settings.json").readText()
        // An ftp URL is rejected, and the settings file must stay exactly as it was before.
        assertTrue(http("/settings", "background_sync=on&sync_url=ftp%3A%2F%2Fx").contains("Not a valid URL"))
        assertEquals(defaults, file("settings.json").readText())

        // Sync off: once the UI is up, App cancels the work.
        http("/settings", "sync_url=$url")
        // The form omitted background_sync, as an unchecked box sends nothing, so it is saved as
        // false.
        assertFalse(JSONObject(file("settings.json").readText()).getBoolean("background_sync"))
        launchUi()
        until { !syncScheduled(app) }

        // Sync on: the next process start enqueues the work again, which runs a pass at once.
        http("/settings", "background_sync=on&sync_url=$url")
        // Calling onCreate again on the same App stands for the restart; the stub runs the first
        // pass with no delay.
        app.onCreate()
        until { file("last_sync.json").exists() }
        assertEquals("hello", file("sync_body").readText())
        // The 5 bytes match the length sent in sendResponseHeaders.
        assertTrue(http("/").contains(", ok, 5 bytes"))
        server.stop(0)
    }

    @Test
    fun unreachableUrlIsRetried() {
        file("settings.json").writeText("""{"background_sync": true, "sync_url": "http://127.0.0.1:1/"}""")
        // Nothing listens on port 1 here, so the connection is refused. The worker must answer
        // retry and record the error. assertSame works because the stub returns one shared retry
        // object.
        assertSame(Worker.Result.retry(), SyncWorker(app, WorkerParameters()).doWork())
        assertTrue(JSONObject(file("last_sync.json").readText()).getString("error").contains("refused"))
    }
}
