/*
 * Handles Firebase Cloud Messaging events. When the token changes, it is stored locally and then
 * posted on a background thread, together with the user's notification toggles, to the store
 * endpoint. Each incoming message is deduplicated, filtered by those same toggles, and shown as a
 * high-priority notification that opens MainActivity with the message's URL. The "quanevan_prefs"
 * preferences are the state both paths share: they hold the token, the toggles and the ids already
 * seen. Channels are created as needed before each notification, and chat messages also send an
 * in-package broadcast.
 */
package com.quanevan.henna

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class QuaneVanMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token is saved before the upload starts, so it is kept even when the network call
        // fails.
        super.onNewToken(token)
        // Save token to SharedPreferences
        val prefs = getSharedPreferences("quanevan_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("fcm_token", token).apply()

        // Upload token to the Store server, including the member secret and notification preferences
        uploadTokenToServer(token)
    }

    private fun uploadTokenToServer(token: String) {
        // Network work runs on its own thread because HttpURLConnection calls on the main thread
        // throw. Any exception is caught and discarded, so a failed upload is not retried here.
        Thread {
            try {
                val prefs = getSharedPreferences("quanevan_prefs", Context.MODE_PRIVATE)
                val memberPrefs = getSharedPreferences("quanevan_member", Context.MODE_PRIVATE)
                val memberSecret = memberPrefs.getString("member_secret", "") ?: ""

                val payload = JSONObject().apply {
                    put("token", token)
                    put("platform", "android")
                    // Each toggle defaults to true when never set, which matches the defaults used
                    // when filtering incoming messages.
                    put("allowOffers", prefs.getBoolean("notif_offers", true))
                    put("allowNew", prefs.getBoolean("notif_new", true))
                    put("allowOrders", prefs.getBoolean("notif_orders", true))
                }.toString()
                val conn = URL("https://shop.example/member/push-token").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Origin", "https://shop.example")
                // With no stored secret the header is left out and the request still goes out.
                if (memberSecret.isNotEmpty()) {
                    conn.setRequestProperty("X-AHM-Account", memberSecret)
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                    it.write(payload)
                }
                // Reading the response code blocks until the server answers, and that is what
                // completes the POST.
                conn.responseCode// read to complete request
                conn.disconnect()
            } catch (ignored: Exception) {}
        }.start()
    }

    /**
     * On API 26 and above, creates the four channels by fixed id, leaving any that already exist
     * as they are, so repeated calls cost only lookups. Below API 26 it does nothing, and the
     * builder's own priority, sound and vibration settings apply instead.
     */
    private fun ensureChannels(nm: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val defs = listOf(
                Triple("quanevan_orders_channel", "إشعارات الطلبات", "تحديثات حالة طلباتك في دار الزينة"),
                Triple("quanevan_chat_channel", "رسائل الدردشة المباشرة", "ردود ورسائل خدمة عملاء دار الزينة"),
                Triple("quanevan_offers_channel", "العروض والنقشات الجديدة", "أحدث النقشات والخصومات ومقاطع الريلز"),
                Triple("quanevan_general_channel", "تنبيهات دار الزينة", "التنبيهات العامة للمتجر")
            )
            for ((id, name, desc) in defs) {
                if (nm.getNotificationChannel(id) == null) {
                    val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
                    ch.description = desc
                    ch.enableVibration(true)
                    ch.enableLights(true)
                    nm.createNotificationChannel(ch)
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val prefs = getSharedPreferences("quanevan_prefs", Context.MODE_PRIVATE)

        // ── Deduplicate: skip if this notification ID was already received ──
        val nid = remoteMessage.data["notif_id"] ?: ""
        // Messages without a notif_id skip deduplication entirely. The id is recorded before the
        // settings checks, so a message suppressed by a toggle still counts as seen.
        if (nid.isNotEmpty()) {
            val seen = prefs.getStringSet("seen_notif_ids", emptySet()) ?: emptySet()
            if (nid in seen) return
            // The stored set is capped at 50 ids: with 50 already stored, adding a 51st drops one
            // through takeLast(50).
            prefs.edit().putStringSet("seen_notif_ids", (seen + nid).toList().takeLast(50).toSet()).apply()
        }

        // ── Local Settings Check (Master Switch & Categories) ──
        if (!prefs.getBoolean("notif_master", true)) return

        // A missing category counts as offers, so such a message obeys the offers toggle and uses
        // the offers channel. Chat and unknown categories are checked only against the master
        // switch.
        val category = remoteMessage.data["category"] ?: "offers"
        if (category == "orders" && !prefs.getBoolean("notif_orders", true)) return
        if (category == "new" && !prefs.getBoolean("notif_new", true)) return
        if (category == "offers" && !prefs.getBoolean("notif_offers", true)) return

        // The title falls back from the notification payload to the data payload, then to the
        // store name resource. The body likewise tries body, then message, before using a fixed
        // text.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: getString(R.string.store_full_name)
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: remoteMessage.data["message"] ?: "تحديث جديد من دار الزينة لاستكرات الحناء"

        // Target URL from push payload
        val targetUrl = remoteMessage.data["url"] ?: MainActivity.HOME_URL

        // Select Channel based on category
        val channelId = when (category) {
            "orders" -> "quanevan_orders_channel"
            "chat" -> "quanevan_chat_channel"
            "offers", "new" -> "quanevan_offers_channel"
            else -> "quanevan_general_channel"
        }

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(nm)

        // Masking with 0x7FFFFFFF keeps the low 31 bits, so the code is a non-negative Int. It
        // serves as both the request code and the notification id, so each push gets its own
        // notification and PendingIntent. Because of that, FLAG_UPDATE_CURRENT does not overwrite
        // the extras of an earlier pending notification.
        val reqCode = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("target_url", targetUrl)
            // A URL containing "#chat" opens chat even when the category is something else.
            putExtra("open_chat", category == "chat" || targetUrl.contains("#chat"))
        }

        val pi = PendingIntent.getActivity(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSound(soundUri)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(longArrayOf(0, 220, 120, 220))
            .setCategory(if (category == "chat") NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_PROMO)
            .setContentIntent(pi)
            .build()

        nm.notify(reqCode, notif)

        // Broadcast within the app that a chat push has arrived
        if (category == "chat" || targetUrl.contains("#chat")) {
            try {
                // setPackage limits delivery to receivers inside this app.
                val bi = Intent(MainActivity.ACTION_LIVE_CHAT_PUSH).apply {
                    setPackage(packageName)
                }
                sendBroadcast(bi)
            } catch (ignored: Exception) {}
        }
    }
}
