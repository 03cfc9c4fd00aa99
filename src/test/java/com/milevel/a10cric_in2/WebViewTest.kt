/*
 * Exercises the WebViewClient that renderWebView installs by calling its callbacks directly, as
 * the engine would. Setup launches offline so that no update step runs, renders the WebView by
 * hand and extracts the ShadowEngineWebView, which lists javascript: URLs apart from page loads.
 * Helpers build a WebResourceRequest through a dynamic proxy and a WebResourceError with a chosen
 * description, and finish pushes a history entry before onPageFinished. The tests then read the
 * mirror, host and last URL from the activity's preference store, and read the engine's loaded
 * URL, scripts and goBack count.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import stubs.ShadowEngineWebView

/** The tests play the WebView engine: they call the client that renderWebView installs. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val mirror = "https://mirrorhub.example/10cric/in_2/getmirror.php"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var engine: ShadowEngineWebView
    private lateinit var client: WebViewClient

    @Before
    fun render() {
        // Offline, the start fetches nothing; the WebView is rendered here as the update step would.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // renderWebView loads the mirror page, and later tests read that as the engine's starting
        // URL.
        activity.renderWebView(activity.binding.webView)
        engine = Shadow.extract(activity.binding.webView)
        client = engine.webViewClient
    }

    private val webView get() = activity.binding.webView
    private val preference get() = activity.preference

    /**
     * A Java proxy that answers getUrl with the parsed url. isForMainFrame is true only when
     * mainFrame is set, and every other method answers false.
     */
    private fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else mainFrame && method.name == "isForMainFrame" } as WebResourceRequest

    /**
     * The error code is fixed at ERROR_UNKNOWN, so the tests steer the client with the description
     * text alone.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    /** The engine has navigated to [url] and finished the page. */
    private fun finish(url: String) {
        // History is pushed first, so the WebView's current URL already equals url when
        // onPageFinished runs.
        engine.pushEntryToHistory(url)
        client.onPageFinished(webView, url)
    }

    @Test
    fun mirrorFirstRedirectRecordsMirrorThenHost() {
        client.onPageStarted(webView, mirror, null)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/")))
        finish("https://site.example/")
        // The first page finished after the mirror page is stored as the mirror, while the last
        // URL still names the mirror page. Only the next finish stores the host and that page as
        // the last URL.
        assertEquals("https://site.example/", preference.getMirror())
        assertEquals(mirror, preference.getLastUrl())

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/page")))
        finish("https://site.example/page")
        assertEquals("https://site.example/", preference.getMirror())
        assertEquals("site.example", preference.getHost())
        assertEquals("https://site.example/page", preference.getLastUrl())
    }

    @Test
    fun mirrorUnchangedResumesLastUrlASecondLater() {
        preference.setMirror("https://site.example/")
        preference.setLastUrl("https://site.example/last")
        // Navigating to the stored mirror is let through, and a load of the stored last URL is
        // posted one second later: it has not run at 999 ms but has run at 1000 ms.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/")))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(mirror, engine.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("https://site.example/last", engine.lastLoadedUrl)
    }

    @Test
    fun pageLoadScreenShowsOnFirstStartAndHidesOnFirstDraw() {
        val loadScreen = activity.binding.loadScreen
        // Hidden first, so that the check proves onPageStarted itself shows it.
        loadScreen.visibility = View.GONE
        client.onPageStarted(webView, mirror, null)
        assertEquals(View.VISIBLE, loadScreen.visibility)
        client.onPageCommitVisible(webView, mirror)
        assertEquals(View.GONE, loadScreen.visibility)
        // A second start after the first commit leaves the load screen hidden, so it shows only up
        // to the first visible page.
        client.onPageStarted(webView, "https://site.example/", null)
        assertEquals(View.GONE, loadScreen.visibility)
    }

    @Test
    fun pageFinishedInjectsScriptAndStylesheet() {
        File(activity.filesDir, "script.js").writeText("var a = 1; // one\nvar b = 2;\n")
        File(activity.filesDir, "style.css").writeText("body { color: red; }")
        finish("https://site.example/")

        val css = Base64.getEncoder().encodeToString("body { color: red; }".toByteArray())
        // Exactly two scripts are run, the script file's text first and the stylesheet injection
        // second.
        assertEquals(2, engine.scripts.size)
        // The engine decodes %0A into the line break that ends the comment.
        assertEquals("javascript:(function(){var a = 1; // one%0Avar b = 2;%0A})()", engine.scripts[0])
        // The stylesheet travels Base64-encoded and is decoded in the page with window.atob into a
        // style element's innerHTML.
        assertTrue(engine.scripts[1].contains("style.innerHTML = window.atob('$css');"))
    }

    @Test
    fun pageLastUrlSavedOnlyWithinStoredHostAndOnPause() {
        finish("https://site.example/a")
        assertEquals("site.example", preference.getHost())
        assertEquals("https://site.example/a", preference.getLastUrl())
        // A page on another host and about:blank leave the last URL unchanged, because only pages
        // on the stored host are saved on finish.
        finish("https://other.example/b")
        finish("about:blank")
        assertEquals("https://site.example/a", preference.getLastUrl())

        engine.pushEntryToHistory("https://www.site.example/c")
        controller.pause()
        assertEquals("https://www.site.example/c", preference.getLastUrl())
    }

    @Test
    fun pageExcludedHostIsNeverStored() {
        // This host is excluded by the client, so neither its start nor its finish stores it as
        // the host.
        client.onPageStarted(webView, "https://10cricmedia.example/", null)
        finish("https://10cricmedia.example/")
        assertNull(preference.getHost())
    }

    @Test
    fun linksWithOtherSchemesOpenOutside() {
        // A non-web scheme returns true and goes out as an ACTION_VIEW intent, leaving the WebView
        // on the mirror page with no mirror stored.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:123", intent.dataString)
        assertEquals(mirror, engine.lastLoadedUrl)
        assertNull(preference.getMirror())

        // With activity checking on, nothing resolves tel:, so the link is still consumed but no
        // activity is recorded as started.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun errorsOtherThanNameOrFailedRestartAtMirrorAndSslIsCancelled() {
        preference.setLastUrl("https://site.example/a")
        webView.loadUrl("https://site.example/a")
        // ERR_NAME_NOT_RESOLVED, ERR_FAILED and any error on a subresource leave both the loaded
        // page and the stored last URL as they were.
        client.onReceivedError(webView, request("https://site.example/a"), error("net::ERR_NAME_NOT_RESOLVED"))
        client.onReceivedError(webView, request("https://site.example/a"), error("net::ERR_FAILED"))
        client.onReceivedError(webView, request("https://site.example/ad.png", false), error("net::ERR_CONNECTION_REFUSED"))
        assertEquals("https://site.example/a", engine.lastLoadedUrl)
        assertEquals("https://site.example/a", preference.getLastUrl())

        // Any other main-frame error reloads the mirror page and stores it as the last URL.
        client.onReceivedError(webView, request("https://site.example/a"), error("net::ERR_CONNECTION_REFUSED"))
        assertEquals(mirror, engine.lastLoadedUrl)
        assertEquals(mirror, preference.getLastUrl())

        var cancelled = false
        // SSL errors are cancelled rather than allowed through, and a null SslError is enough to
        // reach that path.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun backGoesBackInHistoryElseToasts() {
        // With no history, back shows a toast and the activity stays open.
        activity.onBackPressed()
        assertEquals("No History Available", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Two entries make going back possible, and one goBack call lands on the first entry.
        engine.pushEntryToHistory("https://site.example/a")
        engine.pushEntryToHistory("https://site.example/b")
        activity.onBackPressed()
        assertEquals(1, engine.goBackInvocations)
        assertEquals("https://site.example/a", webView.url)
    }
}
