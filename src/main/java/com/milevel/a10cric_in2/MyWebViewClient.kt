package com.milevel.a10cric_in2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class MyWebViewClient : WebViewClient() {
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        handler.cancel() // Do not load pages with SSL certificate errors
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Получаем URL нового запроса
        val uri = request.url
        val urlString = uri.toString()

        // Условие для определения, нужно ли открывать ссылку во внешнем приложении
        // Например, если ссылка не начинается с "http" или "https", считаем, что это внешняя ссылка
        if (!urlString.startsWith("http:") && !urlString.startsWith("https:")) {
            // Создаем интент для открытия ссылки
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
            // Открываем ссылку во внешнем приложении; без такого приложения ссылка ничего не делает
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {}
            // Возвращаем true, чтобы указать, что событие обработано
            return true
        }
        // Возвращаем false для продолжения открытия ссылки в текущей WebView
        return false
    }
}
