/*
 * Shows and stores the user's notification preferences: a master switch and three topic switches,
 * backed by shared preferences and mirrored as Firebase Cloud Messaging topic subscriptions. It
 * also shows whether the system allows this app to post notifications, and lists store
 * notifications fetched over HTTP. Saved values are loaded into the switches before any listener
 * is attached. The system permission is requested either from the button or when the master switch
 * is turned on. The permission callback, the save button and onResume all lead back to
 * applyAndSave and updatePermissionStatusUi.
 */
package com.quanevan.henna

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class NotificationSettingsActivity : AppCompatActivity() {

    private lateinit var swMaster: Switch
    private lateinit var swOrders: Switch
    private lateinit var swNew: Switch
    private lateinit var swOffers: Switch

    private lateinit var settingsPanel: LinearLayout
    private lateinit var permStatusText: TextView
    private lateinit var notifStatusLabel: TextView
    private lateinit var notifListContainer: LinearLayout

    private val prefsName = "quanevan_prefs"

    /**
     * Registered as a property initializer because the launcher must exist before the activity is
     * started. A denial, including an instant one after the user has refused for good, turns the
     * master switch off. That change fires the master listener, which disables the child switches,
     * and applyAndSave then saves everything off and unsubscribes all topics.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            swMaster.isChecked = false
            applyAndSave()
        }
        updatePermissionStatusUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)

        // ربط العناصر
        swMaster = findViewById(R.id.switchMaster)
        swOrders = findViewById(R.id.switchOrders)
        swNew = findViewById(R.id.switchNewDesigns)
        swOffers = findViewById(R.id.switchOffers)

        settingsPanel = findViewById(R.id.settingsPanel)
        permStatusText = findViewById(R.id.permStatusText)
        notifStatusLabel = findViewById(R.id.notifStatusLabel)
        notifListContainer = findViewById(R.id.notifListContainer)

        val toggleBtn: Button = findViewById(R.id.toggleSettingsBtn)
        val grantPermBtn: Button = findViewById(R.id.grantPermBtn)
        val saveBtn: Button = findViewById(R.id.saveNotifBtn)
        val refreshBtn: Button = findViewById(R.id.refreshNotifsBtn)

        // تحميل الإعدادات المحفوظة
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Each key defaults to true when it has never been saved. The listeners are attached only
        // later, so restoring a checked master switch here never launches a permission request.
        swMaster.isChecked = prefs.getBoolean("notif_master", true)
        swOrders.isChecked = prefs.getBoolean("notif_orders", true)
        swNew.isChecked = prefs.getBoolean("notif_new", true)
        swOffers.isChecked = prefs.getBoolean("notif_offers", true)

        updateChildEnabled()
        updatePermissionStatusUi()

        // إظهار/إخفاء إعدادات الإشعارات
        toggleBtn.setOnClickListener {
            val show = settingsPanel.visibility != View.VISIBLE
            settingsPanel.visibility = if (show) View.VISIBLE else View.GONE
            toggleBtn.text = if (show) "إخفاء الإعدادات" else "إعدادات الإشعار"
        }

        // زر تفعيل الإشعارات من النظام مباشرة عند الضغط
        grantPermBtn.setOnClickListener {
            // On API 33 and above the runtime permission is asked for first. Once it is granted,
            // or on older versions where none exists, the button opens the system settings, where
            // the user can still block notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openSystemNotificationSettings()
                }
            } else {
                openSystemNotificationSettings()
            }
        }

        // عند تشغيل/إطفاء المفتاح الرئيسي
        swMaster.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
            updateChildEnabled()
        }

        // زر حفظ الإعدادات
        saveBtn.setOnClickListener {
            applyAndSave()
            Toast.makeText(this, "تم حفظ إعدادات الإشعارات بنجاح", Toast.LENGTH_SHORT).show()
            // إخفاء لوحة الإعدادات بعد الحفظ
            settingsPanel.visibility = View.GONE
            toggleBtn.text = "إعدادات الإشعار"
        }

        // زر تحديث إشعارات المتجر
        refreshBtn.setOnClickListener { loadStoreNotifications() }

        // تحميل إشعارات المتجر عند فتح الصفحة
        loadStoreNotifications()
    }

    override fun onResume() {
        super.onResume()
        // The user may come back from system settings with notifications changed, so the status
        // line is recomputed every time the activity returns.
        updatePermissionStatusUi()
    }

    // ── فتح إعدادات الإشعارات الخاصة بالتطبيق في نظام الهاتف ──
    private fun openSystemNotificationSettings() {
        try {
            val intent = Intent()
            // From API 26 there is a notification screen for each app. Older versions fall back to
            // the app details screen, which is addressed by a package URI. If no activity can
            // handle the intent, the catch shows a hint instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "افتح إعدادات الهاتف لتعديل أذونات الإشعارات", Toast.LENGTH_SHORT).show()
        }
    }

    // ── تحديث واجهة حالة الإذن ──
    private fun updatePermissionStatusUi() {
        val notifEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // Before API 33 there is no runtime permission to check, so only the app-wide enabled flag
        // decides the result. Both must be true for the green status.
        val permGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        val ok = notifEnabled && permGranted
        permStatusText.text = if (ok) "حالة إذن الإشعارات: مفعّل ✓"
                              else "حالة إذن الإشعارات: غير مفعّل — اضغط الزر أدناه لتفعيله"
        permStatusText.setTextColor(
            Color.parseColor(if (ok) "#16803C" else "#B91C1C")
        )
    }

    // ── تحميل إشعارات المتجر من الخادم ──
    private fun loadStoreNotifications() {
        notifStatusLabel.text = "جارٍ تحميل إشعارات المتجر..."
        // The network call runs on a plain background thread because it is not allowed on the main
        // thread. Views are changed only inside runOnUiThread.
        Thread {
            try {
                val url = URL("https://store.example/member/notifications?after=0")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 9000
                conn.readTimeout = 9000
                val code = conn.responseCode
                // A response outside 2xx becomes an empty array, so the user sees the "no
                // notifications" text. A connection failure, a timeout or a body that is not a
                // JSON array goes to the catch and shows the retry message.
                val body = if (code in 200..299)
                    conn.inputStream.bufferedReader().use { it.readText() }
                else "[]"
                conn.disconnect()
                val arr = JSONArray(body)
                runOnUiThread { renderNotifications(arr) }
            } catch (e: Exception) {
                runOnUiThread {
                    notifStatusLabel.text = "تعذّر تحميل إشعارات المتجر — اضغط تحديث"
                }
            }
        }.start()
    }

    // ── عرض الإشعارات في القائمة ──
    private fun renderNotifications(arr: JSONArray) {
        notifListContainer.removeAllViews()
        // The count shown is the length of the array, including entries that are skipped below for
        // not being objects.
        val total = arr.length()
        if (total == 0) {
            notifStatusLabel.text = "لا توجد إشعارات من المتجر حالياً"
            return
        }
        notifStatusLabel.text = "آخر إشعارات المتجر ($total)"
        val dateFormat = SimpleDateFormat("yyyy/MM/dd  hh:mm a", Locale("ar"))
        // Pixel sizes are dp values times density, e.g. padding 14 at density 2.0 gives 28 px.
        val density = resources.displayMetrics.density

        // عرض العناصر بترتيب عكسي
        for (i in total - 1 downTo 0) {
            val obj: JSONObject = arr.optJSONObject(i) ?: continue
            val title = obj.optString("title", "إشعار من دار الزهور")
            val body = obj.optString("body", "")
            // The value is passed to Date, which reads it as milliseconds since the epoch. A
            // missing value or a value of 0 or below leaves the date line out.
            val createdAt = obj.optLong("created_at", 0L)

            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    (14 * density).toInt(), (12 * density).toInt(),
                    (14 * density).toInt(), (12 * density).toInt()
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * density).toInt() }
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = 14f * density
                    setStroke((1 * density).toInt(), Color.parseColor("#EADFD5"))
                }
            }

            card.addView(TextView(this).apply {
                text = title
                setTextColor(ContextCompat.getColor(context, R.color.brand_burgundy))
                textSize = 14.5f
                setTypeface(null, android.graphics.Typeface.BOLD)
            })

            if (body.isNotEmpty()) {
                card.addView(TextView(this).apply {
                    text = body
                    setTextColor(Color.parseColor("#2B1A1F"))
                    textSize = 13f
                    setPadding(0, (4 * density).toInt(), 0, (4 * density).toInt())
                })
            }

            if (createdAt > 0) {
                card.addView(TextView(this).apply {
                    text = dateFormat.format(Date(createdAt))
                    setTextColor(Color.parseColor("#7A6368"))
                    textSize = 11f
                })
            }

            notifListContainer.addView(card)
        }
    }

    // ── تفعيل/تعطيل الأبناء حسب المفتاح الرئيسي ──
    private fun updateChildEnabled() {
        // The child switches are only disabled, and their checked state is kept. Their effective
        // value is decided in applyAndSave.
        val enabled = swMaster.isChecked
        swOrders.isEnabled = enabled
        swNew.isEnabled = enabled
        swOffers.isEnabled = enabled
    }

    // ── حفظ الإعدادات والاشتراك بالمواضيع في Firebase ──
    private fun applyAndSave() {
        val master = swMaster.isChecked
        // Each child counts only when the master is on, and the gated value is what gets saved.
        // For example, with master off and orders checked, false is stored for orders, so the next
        // load shows orders unchecked.
        val orders = master && swOrders.isChecked
        val newDes = master && swNew.isChecked
        val offers = master && swOffers.isChecked

        getSharedPreferences(prefsName, MODE_PRIVATE).edit()
            .putBoolean("notif_master", master)
            .putBoolean("notif_orders", orders)
            .putBoolean("notif_new", newDes)
            .putBoolean("notif_offers", offers)
            .apply()

        val fcm = FirebaseMessaging.getInstance()
        // Each topic is either subscribed or unsubscribed on every save, so the server side
        // matches the saved flags even when they have not changed. These calls return without
        // waiting for Firebase to finish.
        if (orders) fcm.subscribeToTopic("quanevan_orders") else fcm.unsubscribeFromTopic("quanevan_orders")
        if (newDes) fcm.subscribeToTopic("quanevan_new") else fcm.unsubscribeFromTopic("quanevan_new")
        if (offers) fcm.subscribeToTopic("quanevan_offers") else fcm.unsubscribeFromTopic("quanevan_offers")
    }
}
