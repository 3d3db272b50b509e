/*
 * What the tests share: waiting on the main looper for work that other threads finish, calling
 * the bridge as the page does, and reading what the page was last told.
 */
package com.quanevan.henna

import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun MainActivity.page(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.storeWebView))

fun MainActivity.bridgeCall(action: String) {
    (page().getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge).call(action, "", "", "", "", "")
    shadowOf(Looper.getMainLooper()).idle()
}

/** The argument of the page's last call, which must be of [function]. */
fun MainActivity.lastAnswer(function: String): String {
    val js = page().lastEvaluatedJavascript ?: ""
    assertTrue(js, js.startsWith("window.$function && window.$function("))
    return js.substringAfter("window.$function(").dropLast(1)
}
