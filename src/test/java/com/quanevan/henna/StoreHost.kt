/*
 * The start, not a test: launches MainActivity under Robolectric as the launcher's intent does,
 * with the store server stand-in running, and prints what the screen shows before and after the
 * first page has loaded. The README's start command runs it; the test run leaves it out.
 */
package com.quanevan.henna

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class StoreHost {
    private fun show(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID) println("  ".repeat(depth) + view.resources.getResourceEntryName(view.id) + " (" + view.javaClass.simpleName + ")")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
    }

    @Test
    fun start() {
        val server = StoreServer(File.createTempFile("notifications", ".json").apply { writeText("[]") }).start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = activity.findViewById<WebView>(R.id.storeWebView)
        println("${activity.title}: ${shadowOf(webView).lastLoadedUrl}")
        show(activity.findViewById(android.R.id.content))
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        println("Page loaded:")
        show(activity.findViewById(android.R.id.content))
        server.stop()
    }
}
