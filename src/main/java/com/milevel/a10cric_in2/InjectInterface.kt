/*
 * Reads a stylesheet or script from the app's files directory and runs it in the current WebView
 * page through a javascript: URL. The CSS is added as a new style element in the page head, and
 * the JS lines are joined and wrapped in a function that runs at once.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class InjectInterface(private val context: Context) {
    fun injectCSS(view: WebView, cssName: String) {
        try {
            val inputStream = FileInputStream(File("${context.filesDir}${File.separator}${cssName}"))
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            // Base64 lets quotes and line breaks in the CSS sit safely inside the single-quoted
            // atob argument.
            val encoded: String = Base64.encodeToString(buffer, Base64.NO_WRAP)
            view.loadUrl(
                "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = window.atob('$encoded');" +
                        "parent.appendChild(style)" +
                        "})()"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun injectJS(view: WebView, jsName: String) {
        var result = ""
        try {
            val inputStream = FileInputStream(File("${context.filesDir}${File.separator}${jsName}"))
            val inReader = InputStreamReader(inputStream)
            val reader = BufferedReader(inReader)
            // Lines are joined by an escaped line break: a javascript: URL loses raw line breaks,
            // and the engine decodes %0A back into one before it runs the script
            reader.readLines().forEach { result += it + "%0A" }
            inputStream.close()
        } catch (e: Exception) {}

        // If the file is missing or unreadable, result stays empty and an empty function still
        // runs.
        view.loadUrl("javascript:(function(){$result})()")
    }
}
