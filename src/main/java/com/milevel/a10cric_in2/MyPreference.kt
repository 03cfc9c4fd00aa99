/*
 * Keeps the last URL, site host and mirror in a private SharedPreferences file for MainActivity.
 * Every setter writes through one shared editor and applies the change asynchronously.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.milevel.a10cric_in2.Constants.Companion.HOST_EXCEPTION
import com.milevel.a10cric_in2.Constants.Companion.PREFERENCE_HOST
import com.milevel.a10cric_in2.Constants.Companion.PREFERENCE_LAST_URL
import com.milevel.a10cric_in2.Constants.Companion.PREFERENCE_NAME
import com.milevel.a10cric_in2.Constants.Companion.TAG

class MyPreference(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is created once and reused by all setters; apply updates the in-memory values at
     * once and writes to disk in the background.
     */
    private val editor: SharedPreferences.Editor = pref.edit()

    /**
     * With nothing saved, the lookup service URL is returned, so resuming restarts the mirror
     * lookup.
     */
    fun getLastUrl(): String? = pref.getString(PREFERENCE_LAST_URL, "https://mirrorhub.example/10cric/in_2/getmirror.php")

    fun setLastUrl(url: String) {
        editor.putString(PREFERENCE_LAST_URL, url)
        editor.apply()
    }

    /**
     * Null until a host is first stored; MainActivity treats null as the cue to take the host from
     * the loading URL.
     */
    fun getHost(): String? = pref.getString(PREFERENCE_HOST, null)

    fun setHost(host: String) {
        // Hosts containing HOST_EXCEPTION are dropped without notice, leaving the previous host in
        // place.
        if (!host.contains(HOST_EXCEPTION)) {
            Log.d(TAG, "Host saved:" + host)
            editor.putString(PREFERENCE_HOST, host)
            editor.apply()
        }
    }

    /**
     * Null until the first redirect from the lookup service has been recorded.
     */
    fun getMirror(): String? = pref.getString("getmirror", null)

    fun setMirror(mirror: String) {
        editor.putString("getmirror", mirror)
        editor.apply()
    }
}
