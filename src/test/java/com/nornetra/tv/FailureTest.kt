/*
 * Checks that WebViewActivity turns each kind of engine failure into an error page: no engine
 * within the time limit, a boot exception, a stored boot error containing HTML characters, and the
 * engine losing its port. The cases run in order within one test, and each step restores the files
 * dir or the boot error before the next one.
 */
package com.nornetra.tv

import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FailureTest {
    private fun bootEngine() = Robolectric.buildService(EngineService::class.java).create()

    /**
     * The field is static, which is why the receiver is null; writing it directly shows an error
     * page without making boot fail.
     */
    private fun setBootError(error: String?) =
        EngineService::class.java.getDeclaredField("bootError").apply { isAccessible = true }.set(null, error)

    @Test
    fun failuresShowAsErrorPages() {
        // No engine: 360 polls, then the time-out page.
        var ui = launchUi()
        // Advances 181 seconds of looper time in one step, one second past the limit, so the poll
        // loop reaches the time-out page without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        assertTrue(shown(ui).contains("did not start within 180 seconds"))

        // A boot exception: the files dir is not a directory.
        val files = RuntimeEnvironment.getApplication().filesDir
        // With a plain file in place of the dir, boot fails with NotADirectoryError, which the
        // error page must show.
        files.delete()
        files.createNewFile()
        bootEngine()
        ui = launchUi()
        until { shown(ui).contains("NotADirectoryError") }
        // Puts the directory back so that later boots can write to it.
        files.delete()
        files.mkdir()

        setBootError("<b> & co")
        // The message must appear HTML-escaped inside pre.
        assertTrue(shown(launchUi()).contains("<pre>&lt;b&gt; &amp; co</pre>"))
        setBootError(null)

        // The engine's own failure: its port is taken.
        ServerSocket(7474, 1, InetAddress.getByName("127.0.0.1")).use {
            bootEngine()
            ui = launchUi()
            until { shown(ui).contains("Address already in use") }
        }
    }
}
