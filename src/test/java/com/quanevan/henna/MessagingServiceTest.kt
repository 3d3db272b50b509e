/*
 * The messaging service: a new push token reaches the store server stand-in, and incoming pushes
 * obey the dedupe and category rules.
 */
package com.quanevan.henna

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service's settings live in quanevan_prefs, apart from quanevan_member where the member
     * secret is kept.
     */
    private val prefs = app.getSharedPreferences("quanevan_prefs", Context.MODE_PRIVATE)
    private val service = Robolectric.setupService(QuaneVanMessagingService::class.java)
    private val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun newTokenIsKeptAndPostedWithTheTogglesAndMemberSecret() {
        // The server records each token post as a pair of the account and the request body.
        val server = StoreServer(File("unused")).start()
        try {
            // Creating the activity makes the member secret first, so the token post has one to
            // send.
            val secret = Robolectric.buildActivity(MainActivity::class.java).setup().get().memberSecret()
            // commit writes before onNewToken runs, so the service sees orders switched off.
            prefs.edit().putBoolean("notif_orders", false).commit()
            service.onNewToken("tok-1")
            assertEquals("tok-1", prefs.getString("fcm_token", null))
            // waitFor idles the main looper and polls until the server has recorded the post.
            waitFor { server.pushTokens.isNotEmpty() }
            val (account, body) = server.pushTokens.single()
            assertEquals(secret, account)
            // Toggles never saved count as on, so only allowOrders is false; parsing and
            // reprinting the body keeps its key order for the comparison.
            assertEquals("""{"token":"tok-1","platform":"android","allowOffers":true,"allowNew":true,"allowOrders":false}""",
                JSONObject(body).toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun chatPushIsPostedOnTheChatChannel() {
        // A chat push with a notification title and a body in its data; the test expects them as
        // the notification's title and text.
        service.onMessageReceived(RemoteMessage(mapOf("category" to "chat", "body" to "مرحبا"),
            RemoteMessage.Notification("رد جديد", null)))
        val notification = posted.allNotifications.single()
        assertEquals("quanevan_chat_channel", notification.channelId)
        assertEquals("رد جديد", shadowOf(notification).contentTitle)
        assertEquals("مرحبا", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The push has no url, and the tap is expected to open home with open_chat, so
        // MainActivity loads home and then opens the live chat.
        assertEquals("https://shop.example/", tap.getStringExtra("target_url"))
        assertEquals(true, tap.getBooleanExtra("open_chat", false))
        // This is the broadcast that MainActivity's chatPushReceiver listens for.
        assertEquals(MainActivity.ACTION_LIVE_CHAT_PUSH, shadowOf(app).broadcastIntents.single().action)
    }

    @Test
    fun repeatsAndSwitchedOffCategoriesPostNothing() {
        prefs.edit().putBoolean("notif_orders", false).commit()
        // Orders is switched off, so this push posts nothing.
        service.onMessageReceived(RemoteMessage(mapOf("category" to "orders", "notif_id" to "1")))
        assertEquals(0, posted.size())
        // No category counts as offers; the second push with the same id is a repeat.
        repeat(2) { service.onMessageReceived(RemoteMessage(mapOf("notif_id" to "2"))) }
        assertEquals(listOf("quanevan_offers_channel"), posted.allNotifications.map { it.channelId })
        // A push with no notification part is expected to take the store's full name as its title.
        assertEquals(app.getString(R.string.store_full_name), shadowOf(posted.allNotifications[0]).contentTitle)

        prefs.edit().putBoolean("notif_master", false).commit()
        // With the master switch off even a chat push posts nothing, leaving the one earlier
        // notification.
        service.onMessageReceived(RemoteMessage(mapOf("category" to "chat", "notif_id" to "3")))
        assertEquals(1, posted.size())
    }
}
