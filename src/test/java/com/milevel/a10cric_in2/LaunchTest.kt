/*
 * Checks the offline start. The connectivity shadow reports no active network, so launching
 * MainActivity must show version 1.0, keep the progress bar gone, put the no-internet string in
 * the log line and leave the loader's background animation running.
 */
package com.milevel.a10cric_in2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.net.ConnectivityManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun offlineLaunchShowsVersionAnimatesLoaderAndSaysNoInternet() {
        val context = RuntimeEnvironment.getApplication()
        // This is set before the activity is built, so the network check made during start-up
        // already sees no network.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        with(activity.binding) {
            // Expects the app's versionName to be 1.0.
            assertEquals("1.0", tvVersion.text.toString())
            // The animation starts when the loader is first drawn, here on a software canvas.
            loader.draw(Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
            assertTrue((loader.background as Animatable).isRunning)
            assertEquals(View.GONE, progressBar.visibility)
            assertEquals(activity.getString(R.string.no_internet_connection), tvLogUpdate.text.toString())
        }
    }
}
