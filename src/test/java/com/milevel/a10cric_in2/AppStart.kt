/*
 * Writes a stylesheet, a script and a version file that matches the installed versionName into a
 * temporary folder that FilesHost serves. It then launches MainActivity and pumps the main looper
 * until the WebView has loaded a URL. Next it prints the version label, the log line, whether the
 * load screen and loader are showing, and the loaded URL. Last, it renders the window's decor view
 * into a PNG.
 */
package com.milevel.a10cric_in2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.FilesHost

/**
 * Starts the app as its host, Robolectric, runs it: `mvn -q test -Dtest=AppStart`. Not a test: it
 * prints what the screen holds once the update step has rendered the WebView, and writes a picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The served version equals this, so the update step finds no newer version and goes on to
        // the WebView; the !! stops the run if the package has no versionName.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        val files = Files.createTempDirectory("fileshost").toFile()
        for ((path, text) in listOf(
            Constants.LATEST_CSS to "body { margin: 0; }",
            Constants.LATEST_JS to "console.log('started');",
            Constants.LATEST_VERSION_URL to version
        )) File(files, path).apply { parentFile!!.mkdirs() }.writeText(text)

        // use shuts the server down even when a step throws, but the JVM proxy and trust-store
        // properties that FilesHost set stay in place afterwards.
        FilesHost(files).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val webView = shadowOf(activity.binding.webView)
            // Allows at most 300 rounds of 10 ms real sleep plus 100 ms of looper time. The sleep
            // lets the download threads progress, and the looper idle runs what they post back. If
            // nothing loads, the loop falls through and a null URL is printed.
            for (i in 0 until 300) {
                if (webView.lastLoadedUrl != null) break
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }

            fun shown(view: View) = if (view.visibility == View.VISIBLE) "visible" else "gone"
            with(activity.binding) {
                println("version: ${tvVersion.text}")
                println("log line: \"${tvLogUpdate.text}\"")
                println("load screen: ${shown(loadScreen)}, loader: ${shown(loader)}")
                println("WebView loaded: ${webView.lastLoadedUrl}")
            }

            val window = activity.window.decorView
            val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(picture))
            // The path is relative to the working directory, and the target folder must already
            // exist for the output stream to open.
            val png = File("target/app-start.png").absoluteFile
            png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        }
    }
}
