package com.milevel.a10cric_in2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class MyPreference(context: Context) {
    /**
     * One editor is shared by all setters. apply() writes in the background.
     */
    private val pref: SharedPreferences = context.getSharedPreferences("SharedPreferenceExample", Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = pref.edit()

    /**
     * Without a saved page, loading starts at the mirror service.
     */
    fun getLastUrl(): String? = pref.getString("LastUrl", "https://mirrorhub.example/10cric/in_2/getmirror.php")

    fun setLastUrl(url: String) {
        editor.putString("LastUrl", url)
        editor.apply()
    }

    /**
     * Null means no host has been stored yet.
     */
    fun getHost(): String? = pref.getString("host", null)

    fun setHost(host: String) {
        // Hosts containing this substring are never stored.
        if (!host.contains("10cricmedia")) {
            Log.d("MyLogs", "Host saved:" + host)
            editor.putString("host", host)
            editor.apply()
        }
    }

    fun getMirror(): String? = pref.getString("getmirror", null)

    fun setMirror(mirror: String) {
        editor.putString("getmirror", mirror)
        editor.apply()
    }
}
