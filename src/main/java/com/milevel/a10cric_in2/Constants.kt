/*
 * Holds compile-time strings shared across the app: preference keys, the files host, the paths
 * fetched from it, a log tag and WebView error codes.
 */
package com.milevel.a10cric_in2

class Constants {
    companion object {
        //URL's:
        const val PREFERENCE_HOST = "host"
        const val HOST_EXCEPTION = "10cricmedia"

        const val PREFERENCE_LAST_URL = "LastUrl"
        const val BASE_HOST = "fileshost"
        const val BASE_URL = "https://$BASE_HOST.example"
        const val BASE_PATH = "/10cric/in_2/"
        /**
         * These paths begin with BASE_PATH's leading slash, so Retrofit resolves them from the
         * root of its base URL's host.
         */
        const val LATEST_JS = "${BASE_PATH}assets/script.txt"
        const val LATEST_CSS = "${BASE_PATH}assets/style.txt"
        const val APK_NAME = "10cric.apk"
        const val LATEST_VERSION_URL = "${BASE_PATH}latest_version.txt"
        const val LATEST_VERSION_APK = "${BASE_PATH}$APK_NAME"
        const val GETMIRROR = "getmirror"
        const val URL_DEF_VALUE = "${BASE_URL}${BASE_PATH}${GETMIRROR}.php"

        const val TAG = "MyLogs"

        const val PREFERENCE_NAME = "SharedPreferenceExample"

        const val ERROR_NAME_NOT_RESOLVED = "ERR_NAME_NOT_RESOLVED"
        const val ERROR_FAILED = "ERR_FAILED"
    }
}
