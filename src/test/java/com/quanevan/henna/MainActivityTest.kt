/*
 * The store screen, notification intents, chat pushes, the bridge and the member secret, through
 * MainActivity as the app joins them.
 */
package com.quanevan.henna

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A chat-category push with a url; the tests below expect it to post one notification and send
     * the live chat broadcast.
     */
    private fun chatPush() = Robolectric.setupService(QuaneVanMessagingService::class.java)
        .onMessageReceived(RemoteMessage(mapOf("category" to "chat", "url" to "https://shop.example/p/12")))

    @Test
    fun launcherShowsTheStoreAndPullingDownReloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.storeWebView)
        // A launch with no extras has no target_url, so openFromIntent falls back to HOME_URL.
        assertEquals("https://shop.example/", activity.page().lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The splash stays until onPageFinished hides it and stops the refresh spinner.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        activity.page().webViewClient.onPageFinished(webView, "https://shop.example/")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)

        // A pull-down ends in the layout's listener once the spinner has been drawn moving,
        // and nothing is drawn here: the test calls the listener the pull reaches.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // setOnRefreshListener keeps the listener in this private field; calling it runs
        // webView.reload once.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, activity.page().reloadInvocations)
    }

    @Test
    fun notificationTapOpensItsPageAndTheChat() {
        chatPush()
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
            .allNotifications.single()
        // The tap's saved intent carries target_url and open_chat as the activity reads them.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val activity = controller.get()
        assertEquals("https://shop.example/p/12", activity.page().lastLoadedUrl)
        // openFromIntent set openChatPending, so the chat opens only when the page finishes;
        // callWeb with an empty argument gives openLiveChat().
        activity.page().webViewClient.onPageFinished(null, "https://shop.example/p/12")
        assertEquals("window.openLiveChat && window.openLiveChat()", activity.page().lastEvaluatedJavascript)

        // A new intent without open_chat resets the pending flag, and home is null here, so only
        // the given url loads.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("target_url", "https://shop.example/p/13"))
        assertEquals("https://shop.example/p/13", activity.page().lastLoadedUrl)
    }

    @Test
    fun chatPushReachesTheOpenPageOnly() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        chatPush()
        // The broadcast reaches chatPushReceiver through the main looper, so idling runs its
        // callWeb.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.onLiveChatPush && window.onLiveChatPush()", controller.get().page().lastEvaluatedJavascript)
        val receivers = shadowOf(app).registeredReceivers.size
        // onDestroy unregisters chatPushReceiver, so one fewer receiver is left and later pushes
        // reach no page.
        controller.destroy()
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun bridgeOpensNotificationSettingsAndAnswersUnknownActionsWithAnError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bridgeCall("openNotificationSettings")
        assertEquals(NotificationSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // An unknown action falls to the else branch, which sends the message through
        // JSONObject.quote, hence the quotes.
        activity.bridgeCall("nope")
        assertEquals("\"unknown action: nope\"", activity.lastAnswer("onBridgeError"))
    }

    @Test
    fun memberSecretIsMadeOnceAndKept() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The secret arrives quoted by JSONObject.quote, so the quotes are trimmed. The test
        // expects the 32 random bytes as 64 lowercase hex digits.
        first.bridgeCall("getMemberSecret")
        val secret = first.lastAnswer("onMemberSecret").trim('"')
        assertTrue(secret, secret.matches(Regex("[0-9a-f]{64}")))
        assertEquals(secret, app.getSharedPreferences("quanevan_member", Context.MODE_PRIVATE).getString("member_secret", null))
        // A second activity finds member_secret already stored and returns it instead of making a
        // new one.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        second.bridgeCall("getMemberSecret")
        assertEquals("\"$secret\"", second.lastAnswer("onMemberSecret"))
    }
}
