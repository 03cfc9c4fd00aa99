// Stand-in for the WebView engine's handling of javascript: URLs, which Robolectric's ShadowWebView
// treats as pages. A real WebView runs them inside the current page and keeps the page's URL; this
// shadow keeps them out of the page URL and lists them for reading.
package stubs

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowEngineWebView : ShadowWebView() {
    /** The javascript: URLs run in the page, in order. */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        if (url.startsWith("javascript:")) scripts += url else super.loadUrl(url)
    }
}
