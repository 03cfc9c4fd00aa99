/*
 * Makes a view visible, then hides it for good: after the first hideView call, neither method
 * changes any view again.
 */
package com.milevel.a10cric_in2

import android.view.View

class BootScreenInterface() {
    private var firstStart: Boolean = true

    fun showView(view: View) {
        if (firstStart) {
            view.visibility = View.VISIBLE
        }
    }

    fun hideView(view: View) {
        if (firstStart) {
            view.visibility = View.GONE
            firstStart = false
        }
    }
}
