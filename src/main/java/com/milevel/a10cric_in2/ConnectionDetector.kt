/*
 * Reports a connection only when an active network exists and says it is connected, so a missing
 * network yields false.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
