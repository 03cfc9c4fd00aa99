/*
 * Runs the start-up update step against FilesHost, which serves files from a per-test temporary
 * folder by request path and records each path asked for, in order. Helpers write the files, start
 * the host, launch MainActivity and pump the main looper against a wall-clock deadline until a
 * condition holds; the host is closed after each test. The tests follow the stylesheet, script and
 * version downloads into app storage, then check which path the flow takes: opening the mirror
 * page in the WebView, giving up, or raising the update dialog.
 */
package com.milevel.a10cric_in2

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.FilesHost

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Holds the host from the latest serve call so that stopHost can close it.
     */
    private var host: FilesHost? = null

    @After
    fun stopHost() {
        host?.close()
    }

    private fun serve(vararg files: Pair<String, String>): FilesHost {
        // Parent folders are made first for nested paths, and a path written twice keeps the later
        // text.
        for ((path, text) in files) File(folder.root, path).apply { parentFile!!.mkdirs() }.writeText(text)
        return FilesHost(folder.root).also { host = it }
    }

    /**
     * Serves the stylesheet, the script and the given version text, and more adds further files
     * such as the APK.
     */
    private fun serveAssetsAndVersion(version: String, vararg more: Pair<String, String>) = serve(
        Constants.LATEST_CSS to "body{color:red}",
        Constants.LATEST_JS to "alert(1)",
        Constants.LATEST_VERSION_URL to version,
        *more
    )

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper, a tenth of a second at a time, while the app's calls are in flight. */
    private fun waitUntil(condition: () -> Boolean) {
        // Uses a real-time 30 s deadline, because the downloads run on real threads; once it
        // passes, check throws IllegalStateException("timed out").
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun launchToDialog(): Pair<MainActivity, AlertDialog> {
        val activity = launch()
        // A dialog appears only when the served version is newer, and the cast fails if it is not
        // an androidx AlertDialog.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun assetsLandThenSameVersionOpensMirror() {
        val host = serveAssetsAndVersion("1.0")
        val activity = launch()
        val webView = shadowOf(activity.binding.webView)
        waitUntil { webView.lastLoadedUrl != null }

        assertEquals("body{color:red}", File(activity.filesDir, "style.css").readText())
        assertEquals("alert(1)", File(activity.filesDir, "script.js").readText())
        // The version file goes to the external UPDATE folder, whereas the stylesheet and script
        // go to filesDir.
        assertEquals("1.0", File(activity.getExternalFilesDir("UPDATE"), "latest_version.txt").readText())
        // Exactly one request per file, in the order stylesheet, script, version, shows that the
        // steps run in sequence with no retries.
        assertEquals(listOf(Constants.LATEST_CSS, Constants.LATEST_JS, Constants.LATEST_VERSION_URL), host.requested)
        assertEquals("https://mirrorhub.example/10cric/in_2/getmirror.php", webView.lastLoadedUrl)
        // After a clean run the log line is left empty.
        assertEquals("", activity.binding.tvLogUpdate.text.toString())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun emptyOlderOrUnwritableVersionOpensMirror() {
        serveAssetsAndVersion("")
        val versionFile = File(folder.root, Constants.LATEST_VERSION_URL)
        // Three setups run against one host, each with a fresh launch: the empty version text
        // served first, then 0.9.1, which is below 1.0, then 1.1 with the saved version file made
        // unwritable. Each must still reach the WebView with no dialog.
        for (prepare in listOf({}, { versionFile.writeText("0.9.1") }, {
            versionFile.writeText("1.1")
            val written = File(RuntimeEnvironment.getApplication().getExternalFilesDir("UPDATE"), "latest_version.txt")
            written.delete()
            // Creating a folder inside the path turns latest_version.txt into a directory, so the
            // app cannot write the file there.
            File(written, "x").mkdirs()
        })) {
            prepare()
            val webView = shadowOf(launch().binding.webView)
            waitUntil { webView.lastLoadedUrl != null }
            assertEquals(null, ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun missingStylesheetEndsAfterFiveTries() {
        // No files are served, so every stylesheet request gets a 404.
        val host = serve()
        val activity = launch()
        waitUntil { activity.binding.loader.visibility == View.GONE }

        // Five stylesheet requests and nothing else show that the flow retries the first file up
        // to five times and never moves on to the script.
        assertEquals(List(5) { Constants.LATEST_CSS }, host.requested)
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
        assertEquals(activity.getString(R.string.no_internet_connection), activity.binding.tvLogUpdate.text.toString())
    }

    @Test
    fun newerVersionUpdateDownloadsAndInstallsApk() {
        serveAssetsAndVersion("1.1", Constants.LATEST_VERSION_APK to "apk bytes")
        val (activity, dialog) = launchToDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button downloads update.apk and then starts an install intent: ACTION_VIEW
        // on a content URI from the app's provider authority, with the APK MIME type. The WebView
        // never loads.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val install = shadowOf(activity).nextStartedActivity
        assertEquals("apk bytes", File(activity.getExternalFilesDir("UPDATE"), "update.apk").readText())
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.milevel.a10cric_in2.provider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(null, shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun newerVersionRefusedFinishes() {
        serveAssetsAndVersion("1.1")
        val (activity, dialog) = launchToDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work posted by the click, so finishing has begun before the check.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
    }
}
