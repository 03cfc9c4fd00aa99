/*
 * Keeps the downloaded page assets and the app itself up to date before the page is shown. Calling
 * downloadCSS runs the whole chain: the style file, then the script file, then the version check,
 * with each step started from the previous step's network callback. A failed asset download is
 * retried after one second, and both assets share the countTry counter. After the fifth attempt
 * the chain either moves on or stops with a no-connection message. The version check compares the
 * remote version text with the installed versionName, then either renders the page through
 * MainActivity or asks the user to install a newer APK.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.milevel.a10cric_in2.Constants.Companion.TAG
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class UpdateDownloader(context: Context, private val logUpdate: TextView, private val webView: WebView, private val progressBar: View, private val loader: View) {
    /**
     * The given context is cast to MainActivity, so constructing this class with any other Context
     * throws ClassCastException.
     */
    private val context: MainActivity = context as MainActivity
    /**
     * Attempt number for the current asset, from 1 to 5; CSS and JS share it, and it is reset to 1
     * before JS starts.
     */
    private var countTry = 1
    /**
     * These are the same files the downloads write into pathIn; they are only checked for
     * existence once retries run out.
     */
    private val style = File(this.context.filesDir.toString() + File.separator + "style.css")
    private val script = File(this.context.filesDir.toString() + File.separator + "script.js")


    // Create an OkHttpClient instance

    private var okHttpClient = OkHttpClient.Builder()
        .build()

    // Retrofit endpoints

    private val retrofit = Retrofit.Builder()
        .baseUrl("https://updates.example")
        .client(okHttpClient)
        .build()
    /**
     * Retrofit builds the FileDownloadClient implementation against the base URL; its calls fetch
     * the version text, the CSS, the JS and the APK.
     */
    private val fileDownloadClient = retrofit.create(FileDownloadClient::class.java)
    /**
     * The app-specific external directory UPDATE holds the version text and the APK, while pathIn,
     * the internal files directory, holds the page assets.
     */
    private val pathEx = "${this.context.getExternalFilesDir("UPDATE")}"
    private val pathIn = this.context.filesDir.toString()

    fun checkVersion() {
        // Removes an APK left from an earlier update, so an older installer does not linger next
        // to a new download.
        File(pathEx + File.separator + "update.apk").delete()
        logUpdate.text = context.resources.getString(R.string.check_updates)
        // If the client returns null, the ?. call skips enqueue and no callback runs, so the
        // loader stays on screen.
        val call: Call<ResponseBody>? = fileDownloadClient.downloadLastVersionInfo()
        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body skips the write and still counts as success; a failed write
                    // abandons the update check and shows the page directly.
                    if (body != null && !writeResponseBodyToDisk(body, "latest_version.txt",pathEx)) { // Save the downloaded file to the specified path
                        context.renderWebView(webView)
                        return
                    }
                    Log.d(TAG, "onResponse: Download latest_version.txt")
                    compareVersion()
                } else {
                    Log.d(TAG, "onResponse:Download latest_version.txt ERROR!!")
                    // Any HTTP error or network failure also shows the page without offering an
                    // update.
                    context.renderWebView(webView)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d(TAG, "onFailure:Download latest_version.txt ERROR!!")
                context.renderWebView(webView)
            }


        })
    }

    fun downloadCSS(){
        File(pathIn + File.separator + "style.css").delete()
        logUpdate.text = context.resources.getString(R.string.check_updates)
        val call: Call<ResponseBody?> = fileDownloadClient.downloadCSS()
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A failed write counts as a failed attempt and goes through the retry path.
                    if (body != null && !writeResponseBodyToDisk(body, "style.css",pathIn)) { // Save the downloaded file to the specified path
                        countTryCSS()
                        return
                    }
                    Log.d(TAG, "onResponse: countTry:$countTry Download style.css")
                    // Reset so the JS download gets its own five attempts.
                    countTry = 1
                    downloadJS() // Load next file JS

                } else {
                    Log.d(TAG, "onResponse: countTry:$countTry Download style.css ERROR!")
                    countTryCSS()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d(TAG, "onFailure:countTry:$countTry Download style.css ERROR!!")
                countTryCSS()
            }

        })
    }

    private fun countTryCSS(){
        // With countTry from 1 to 4 another attempt is scheduled on the main thread a second
        // later, so downloadCSS runs at most five times in a row.
        if (countTry < 5){
            countTry++
            // Try again to load CSS
            Handler(Looper.getMainLooper()).postDelayed({
                downloadCSS()
            }, 1000)
        }else {
            // Once attempts run out, an existing style file lets the chain continue to JS;
            // otherwise hideLoader stops it and nothing here renders the page.
            if (style.exists()){
                countTry = 1
                downloadJS()
            }else{
                hideLoader()
            }

        }
    }

    private fun countTryJS(){
        if (countTry < 5){
            countTry++
            // Try again to load JS
            Handler(Looper.getMainLooper()).postDelayed({
                downloadJS()
            }, 1000)
        }else {
            // Once JS attempts run out, an existing script file still lets the version check run;
            // countTry keeps its current value.
            if (script.exists()){
                checkVersion()
            }else{
                hideLoader()
            }

        }
    }

    /**
     * Ends the chain when an asset is missing: hides both progress views and shows the
     * no-connection text.
     */
    private fun hideLoader(){
        progressBar.visibility = View.GONE
        loader.visibility = View.GONE
        logUpdate.text = context.resources.getString(R.string.no_internet_connection)
    }
    fun downloadJS(){
        File(pathIn + File.separator + "script.js").delete()
        logUpdate.text = context.resources.getString(R.string.check_updates)
        val call: Call<ResponseBody?> = fileDownloadClient.downloadJS()
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>
            ) {


                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && !writeResponseBodyToDisk(body, "script.js",pathIn)) { // Save the downloaded file to the specified path
                        countTryJS()
                        return
                    }
                    Log.d(TAG, "onResponse: countTry:$countTry Download script.js")
                    // Both assets are done, so the version check finishes the chain.
                    checkVersion()
                } else {
                    Log.d(TAG, "onResponse:countTry:$countTry Download script.js ERROR!!")
                    countTryJS()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d(TAG, "onFailure: countTry:$countTry Download script.js ERROR!!")
                countTryJS()
            }

        })


    }

    // Check Version LastVersion.txt
    private fun compareVersion(){
        val file = File(pathEx + File.separator + "latest_version.txt")
        // A missing or unreadable remote version counts as 0, so no update is offered
        val fileText = if (file.exists()) file.readText() else ""
        val versionRemote = fileText.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val  manager = context.packageManager
        val packageInfo = manager.getPackageInfo(context.packageName, 0)
        val versionName: String = packageInfo.versionName
        val versionLocal = versionName.split(".").map { it.toIntOrNull() ?: 0 }
        // Segments are compared as numbers from the left, a missing one counting as 0
        val difference = (0 until maxOf(versionLocal.size, versionRemote.size))
            .map { versionLocal.getOrElse(it) { 0 } - versionRemote.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        // A negative difference means the remote version is newer. Example: remote "1.10" gives
        // [1, 10] and local "1.2" gives [1, 2], so the differences are [0, -8], the first non-zero
        // is -8, and the dialog opens. Local "2.0" against remote "1.9.9" gives 1 and equal
        // versions give 0; both render the page.
        if (difference < 0){
            runDialog()
        }else{
            context.renderWebView(webView)
            // Clears the status text once the page is shown.
            logUpdate.text = ""
        }
    }

    // Вызываем Диалоговое окно обновления
    private fun runDialog(){
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(context.resources.getString(R.string.new_version))
        alertDialog.setMessage(context.resources.getString(R.string.dialog_text))
        // Not cancelable, so the dialog closes only through its buttons: install the update, or
        // finish the activity.
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(context.resources.getString(R.string.positive_button)) { dialog, which -> downloadApk() }
        alertDialog.setNegativeButton(context.resources.getString(R.string.negative_button)) { dialog, which -> context.finish()
        }
        alertDialog.show()
    }

    // download new Version Apk and start its installation
    private fun downloadApk(){
        // Every failure below only writes a log line, so this text stays on screen.
        logUpdate.text = context.resources.getText(R.string.update_downloading)
        val call: Call<ResponseBody?> = fileDownloadClient.downloadLastApk()
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>
            ) {


                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && !writeResponseBodyToDisk(body, "update.apk",pathEx)) { // Save the downloaded file to the specified path
                        Log.d(TAG, "onResponse:Download update.apk ERROR!!")
                        return
                    }
                    Log.d(TAG, "onResponse:Download update.apk")
                    val file = File(pathEx + File.separator + "update.apk")
                    val uri = Uri.fromFile(file)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Log.d(TAG, "Build.VERSION.SDK_INT >= 24")
                        val contentUri = FileProvider.getUriForFile(
                            context,
                            "com.milevel.a10cric_in2.provider",
                            file
                        )
                        val install = Intent(Intent.ACTION_VIEW, contentUri)
                        install.setDataAndType(contentUri, "application/vnd.android.package-archive")
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        // Lets the installer read the content URI.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(install)
                    } else {
                        Log.d(TAG, "Build.VERSION.SDK_INT < 24")
                        // Older versions accept the plain file URI built by Uri.fromFile.
                        val install = Intent(Intent.ACTION_VIEW)
                        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        install.setDataAndType(uri, "application/vnd.android.package-archive")
                        context.startActivity(install)
                    }
                } else {
                    Log.d(TAG, "onResponse:Download update.apk ERROR!!")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d(TAG, "onFailure:Download update.apk ERROR!!")
            }

        })
    }

    // Write response body to the file at the specified path
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName: String, path:String): Boolean {
        // Streams the body to path/fileName in 4096-byte chunks and returns true once everything
        // is flushed, or false on IOException. contentLength is -1 when the server sends no
        // length, so the progress log can read "n of -1".
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        return try {
            val file =
                File(path + File.separator + fileName)
            val buffer = ByteArray(4096)
            val fileSize = body.contentLength()
            var fileSizeDownloaded: Long = 0
            inputStream = body.byteStream()
            // FileOutputStream overwrites any existing file of the same name.
            outputStream = FileOutputStream(file)
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }
                outputStream.write(buffer, 0, read)
                fileSizeDownloaded += read.toLong()
                Log.d(TAG, "file download: $fileSizeDownloaded of $fileSize")
            }
            outputStream.flush()
            true
        } catch (e: IOException) {
            File(path + File.separator + fileName).delete() // A partly written file is not kept
            false
        } finally {
            // Both streams are closed whether or not the copy succeeded; a stream that was never
            // opened is still null and is skipped.
            inputStream?.close()
            outputStream?.close()
        }
    }



}
