/*
 * Inflates activity_main once and looks up every view by id while the binding is built, so each
 * property is fetched eagerly and stays fixed for the binding's life. The layout is inflated with
 * a null parent, so the root comes back detached and the caller has to attach it.
 */
package com.milevel.a10cric_in2.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.milevel.a10cric_in2.R

/**
 * View binding for activity_main, written by hand in place of the class Gradle would generate.
 */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the constructor, so an id missing from the layout makes its non-null
     * property fail at construction rather than on later use.
     */
    val webView: WebView = root.findViewById(R.id.webView)
    val loadScreen: View = root.findViewById(R.id.loadScreen)
    val loader: View = root.findViewById(R.id.loader)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvLogUpdate: TextView = root.findViewById(R.id.tvLogUpdate)
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
