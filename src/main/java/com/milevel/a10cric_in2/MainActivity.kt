/*
 * Runs a WebView that first opens the mirror lookup service, follows its redirect to a mirror
 * site, and remembers the mirror, its host and the last visited URL through MyPreference so later
 * visits can resume there. onCreate builds the views and helpers, then hands off to
 * UpdateDownloader when a network is present. The client installed by renderWebView coordinates
 * its callbacks through the shared flags default, saveMyHost and isSaveLastUrl: the first redirect
 * away from the lookup service arms them, and the next page finishes consume them. Load errors on
 * the main page send the WebView back to the lookup service, and onPause saves cookies and the
 * current URL.
 */
package com.milevel.a10cric_in2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.milevel.a10cric_in2.Constants.Companion.ERROR_FAILED
import com.milevel.a10cric_in2.Constants.Companion.ERROR_NAME_NOT_RESOLVED
import com.milevel.a10cric_in2.Constants.Companion.TAG
import com.milevel.a10cric_in2.databinding.ActivityMainBinding
import com.google.firebase.analytics.FirebaseAnalytics

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var bootScreenInterface: BootScreenInterface
    lateinit var cookieManager: CookieManager
    private lateinit var currentVersion: String
    lateinit var inject: InjectInterface
    lateinit var preference: MyPreference
    private lateinit var connectionDetector: ConnectionDetector
    private lateinit var updateDownloader: UpdateDownloader
    lateinit var webViewInterface: WebViewInterface
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Both file names are passed to InjectInterface on every finished page.
     */
    val jsName = "script.js"
    private val cssName = "style.css"
    /**
     * Host of the current site. It stays empty until a page start or finish reads a host, and
     * before saving it is re-read from preferences, so a host rejected by setHost never becomes
     * the value used.
     */
    var myHost = ""

    var onReceivedError: Boolean = false
    /**
     * Set by the first redirect from the lookup service so that a later saving onPageFinished
     * overwrites the stored host with the new mirror's host; cleared once that host is stored.
     */
    var saveMyHost: Boolean = false
    /**
     * The first redirect sets this false so that the next onPageFinished skips saving the URL and
     * only re-arms the flag; saving resumes from the finish after that.
     */
    var isSaveLastUrl: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // View Binding
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The app version name is shown on the boot screen.
        currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        binding.tvVersion.text = currentVersion

        // Animatable2 exists only from API 23, so older devices hide the animated loader and show
        // the plain progress bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animate(binding.loader)
        } else {
            binding.loader.visibility = View.GONE
            binding.progressBar.visibility = View.VISIBLE
        }

        // This must follow the binding because UpdateDownloader receives binding views, and it
        // must precede the next line, where an unassigned lateinit connectionDetector would throw.
        init()

        if (connectionDetector.isNetworkAvailable(this@MainActivity)) {
            updateDownloader.downloadCSS()
        } else {
            // Without a network nothing is loaded; only the message is shown.
            binding.progressBar.visibility = View.GONE
            binding.tvLogUpdate.text = resources.getString(R.string.no_internet_connection)
        }
    }

    /**
     * Cookies are flushed to persistent storage and the current URL is saved before the activity
     * pauses, so a killed process can resume the session.
     */
    override fun onPause() {
        cookieManager.flush()
        webViewInterface.savedLastUrl(binding.webView, myHost, preference)
        super.onPause()
    }

    /**
     * Back only walks the WebView history; at its start a toast is shown and the activity stays
     * open.
     */
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            Toast.makeText(this, "No History Available", Toast.LENGTH_SHORT).show()
        }
    }

    private fun init() {
        cookieManager = CookieManager.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        bootScreenInterface = BootScreenInterface()
        preference = MyPreference(this)
        webViewInterface = WebViewInterface()
        connectionDetector = ConnectionDetector()
        updateDownloader = UpdateDownloader(
            this,
            binding.tvLogUpdate,
            binding.webView,
            binding.progressBar,
            binding.loader
        )
        inject = InjectInterface(this)
    }

    /**
     * The view's background must implement Animatable2. The end callback restarts the animation,
     * so it loops until the view is gone.
     */
    private fun animate(view: View) {
        val drawable: Animatable2 = view.background as Animatable2
        drawable.apply {
            registerAnimationCallback(object : Animatable2.AnimationCallback() {
                override fun onAnimationEnd(drawables: Drawable?) {
                    start()
                }
            })
        }.start()
    }

    /**
     * The lookup service URL is loaded into the bound WebView, while the client is installed on
     * the viewWeb argument.
     */
    fun renderWebView(viewWeb: WebView) {
        webViewInterface.loadUrlInWebView(
            binding.webView, "https://mirrorhub.example/10cric/in_2/getmirror.php"
        )

        // Captured by the client below; true until the first redirect away from the lookup service
        // has been handled.
        var default = true

        Log.d(TAG, " renderWebView : start")

        viewWeb.webViewClient = object : MyWebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                var res = false
                Log.d(
                    TAG, "shouldOverrideUrlLoading: " + "url = " + request.url.toString()
                )

                // Schemes other than http and https are handed to the system, and returning true
                // keeps the WebView from trying to load them. Without an app for the scheme the
                // link does nothing.
                if ((!request.url.toString().startsWith("http:") && !request.url.toString().startsWith("https:"))) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    try {
                        view.context.startActivity(intent);
                    } catch (e: ActivityNotFoundException) {}
                    res = true
                } else {
                    // First redirect from the mirror service: if the mirror is unchanged, go back to the last saved URL
                    if (default && !request.url.toString().contains("mirrorhub")) {
                        // If the redirect target equals the stored mirror, loading stops and the
                        // saved last URL opens after 1000 ms. That URL falls back to the lookup
                        // service when none is saved. A new target is stored instead and loads
                        // normally, because res stays false.
                        if (preference.getMirror() == request.url.toString()) {
                            val url = preference.getLastUrl()
                            view.stopLoading()
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (url != null) {
                                    view.loadUrl(url)
                                }
                            }, 1000)
                        } else {
                            preference.setMirror(request.url.toString())
                        }

                        default = false
                        isSaveLastUrl = false // При переходе на другу ссылку после getMirror, не сохранять его в LastUrl сразу,
                        // тем самы установка LastUrl произойдет на события OnPageFinished
                        saveMyHost = true
                    }
                }
                return res
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                // A host is stored here only when none exists yet; replacing an existing host is
                // left to onPageFinished.
                if (preference.getHost() == null) {
                    myHost = Uri.parse(url).host.toString()
                    preference.setHost(myHost)
                    saveMyHost = false
                }
                // The load screen shown here is hidden again in onPageCommitVisible.
                bootScreenInterface.showView(binding.loadScreen)
                onReceivedError = false
                Log.d(
                    TAG,
                    "onPageStarted :" + url
                )
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            // Script and stylesheet injection run on every finished page, whether or not the URL is saved.
            override fun onPageFinished(view: WebView, url: String?) {
                inject.injectJS(viewWeb, jsName)
                inject.injectCSS(viewWeb, cssName)

                // Example: after the first redirect this is false, so the redirected page's finish
                // skips this branch and sets it true; the next finish stores the host and saves
                // the URL.
                if (isSaveLastUrl) {
                    if (preference.getHost() == null) {
                        myHost = Uri.parse(url).host.toString()
                        preference.setHost(myHost)
                        saveMyHost = false
                    }
                    // The host is replaced with the current mirror's, unless setHost rejects it.
                    if (saveMyHost) {
                        myHost = Uri.parse(url).host.toString()
                        preference.setHost(myHost)
                        saveMyHost = false
                    }

                    // Cookies are flushed before the URL is saved so both reflect the same page.
                    cookieManager.flush()
                    myHost = preference.getHost().toString()
                    webViewInterface.savedLastUrl(binding.webView, myHost, preference)
                    Log.d(TAG, "onPageFinished " + url)
                } else {
                    isSaveLastUrl = true
                }

                super.onPageFinished(view, url)
            }

            // The load screen is hidden once the new page is first drawn, which can come before
            // onPageFinished.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                bootScreenInterface.hideView(binding.loadScreen)
                super.onPageCommitVisible(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?, failingUrl: String?
            ) {
                // On this older callback, name-resolution and generic failures are only logged;
                // other errors on devices below API 23 restart at the lookup service and make it
                // the saved last URL.
                if (description!!.contains(ERROR_NAME_NOT_RESOLVED) || description.contains(ERROR_FAILED)) {

                    Log.d(TAG, "onReceivedError: " + errorCode + " " + description)

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    preference.setLastUrl("https://mirrorhub.example/10cric/in_2/getmirror.php")

                    view!!.loadUrl("https://mirrorhub.example/10cric/in_2/getmirror.php")
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // From API 23 the request-based callback carries the error details.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Log.d(
                        TAG,
                        "onReceivedError: " + error!!.errorCode + " " + error.description
                    )

                    // Any other error of the page itself (not of an image or other subresource)
                    // sends the user back to the mirror service and makes it the saved last URL,
                    // so a broken mirror is not resumed.
                    if (request!!.isForMainFrame && !error.description.contains(ERROR_NAME_NOT_RESOLVED) && !error.description.contains(
                            ERROR_FAILED
                        )
                    ) {
                        preference.setLastUrl("https://mirrorhub.example/10cric/in_2/getmirror.php")

                        view!!.loadUrl("https://mirrorhub.example/10cric/in_2/getmirror.php")
                        super.onReceivedError(view, request, error)
                    } else {
                        Log.d(
                            TAG,
                            "onReceivedError: " + error.errorCode + " " + error.description
                        )
                        super.onReceivedError(view, request, error)
                    }
                } else {
                    TODO("VERSION.SDK_INT < M")
                }
            }

            // Any certificate error cancels the load, so the page is not shown; the error is only
            // logged.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                handler.cancel()
                Log.d(TAG, "errorSSl: " + error)
            }
        }

    }
}
