/*
 * Prepares a WebView for the app's pages and remembers where the user was. loadUrlInWebView sets a
 * fixed mobile user agent, turns on JavaScript and DOM storage, installs MyWebViewClient and loads
 * the URL if one is given. savedLastUrl stores the WebView's current URL through MyPreference when
 * its host matches.
 */
package com.milevel.a10cric_in2

import android.net.Uri
import android.webkit.WebView

class WebViewInterface {
    private val userAgent = "Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36"

    fun loadUrlInWebView(view: WebView, url: String?) {

        with(view) {
            settings.userAgentString = userAgent
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            // Each call installs a fresh client, which hands links other than http and https to
            // other apps.
            webViewClient = MyWebViewClient()

            if (url != null) {
                loadUrl(url)
            }
        }
    }

    // Сохраняем последний открытый URL, если его хост содержит домен
    fun savedLastUrl(view: WebView, host: String, preference: MyPreference) {
        val url = view.url
        if (url != null) {
            val nameUrl = Uri.parse(url).host
            // This is a substring match, so host "example.org" also matches "m.example.org".
            val isContainsDomain = nameUrl != null && nameUrl.contains(host)
            if (isContainsDomain){
                preference.setLastUrl(url)
            }

        }
    }
}
