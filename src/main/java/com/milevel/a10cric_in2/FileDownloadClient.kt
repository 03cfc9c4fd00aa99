/*
 * Declares Retrofit GET requests for the stylesheet, script, version text and APK under BASE_PATH.
 * Each method returns an unexecuted Call whose raw body the caller must run, read and close.
 */
package com.milevel.a10cric_in2

import com.milevel.a10cric_in2.Constants.Companion.LATEST_CSS
import com.milevel.a10cric_in2.Constants.Companion.LATEST_JS
import com.milevel.a10cric_in2.Constants.Companion.LATEST_VERSION_APK
import com.milevel.a10cric_in2.Constants.Companion.LATEST_VERSION_URL
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface FileDownloadClient {

    @GET(LATEST_CSS)
    fun downloadCSS(): Call<ResponseBody?>

    @GET(LATEST_JS)
    fun downloadJS(): Call<ResponseBody?>

    @GET(LATEST_VERSION_URL)
    fun downloadLastVersionInfo(): Call<ResponseBody>

    @GET(LATEST_VERSION_APK)
    fun downloadLastApk(): Call<ResponseBody?>
}
