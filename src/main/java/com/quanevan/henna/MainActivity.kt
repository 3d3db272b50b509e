/*
 * The store screen: the store's web site in a WebView, served by native code through the
 * AndroidBridge JavaScript interface. It opens the pages that notifications name, tells the page
 * of chat pushes while it lives, reads the cloud data from Firestore, scans codes from picked
 * photos and keeps the member secret. Every native answer reaches the page through
 * evaluateJavascript on the UI thread, one page function for each kind of answer.
 */
package com.quanevan.henna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.security.SecureRandom
import kotlin.jvm.internal.Ref.IntRef
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var splashOverlay: View

    // Set by a notification that asks for the live chat; the page opens it once it has loaded.
    private var openChatPending = false

    // The scan action's image pick. A cancelled pick comes back as null and still answers the page.
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) sendOcrResultToWeb(false, emptyList(), "") else recognizeCodeFromUri(uri)
    }

    private val chatPushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = callWeb("onLiveChatPush", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.storeWebView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        splashOverlay = findViewById(R.id.splashOverlay)
        // The secret exists before the messaging service uploads a push token with it.
        memberSecret()

        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(AndroidBridge(this), "AndroidBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                splashOverlay.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                openChatIfPending()
            }
        }
        swipeRefresh.setColorSchemeResources(R.color.brand_burgundy, R.color.brand_gold)
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // The chat broadcast is sent inside this package only, so the receiver is not exported.
        val filter = IntentFilter(ACTION_LIVE_CHAT_PUSH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(chatPushReceiver, filter)
        }
        openFromIntent(intent, HOME_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromIntent(intent, null)
    }

    override fun onDestroy() {
        unregisterReceiver(chatPushReceiver)
        super.onDestroy()
    }

    /** Loads the notification's target_url, or home on a plain start, and notes open_chat. */
    private fun openFromIntent(intent: Intent, home: String?) {
        openChatPending = intent.getBooleanExtra("open_chat", false)
        val url = intent.getStringExtra("target_url") ?: home
        // With no page to load, the page already shown opens the chat now.
        if (url != null) webView.loadUrl(url) else openChatIfPending()
    }

    private fun openChatIfPending() {
        if (!openChatPending) return
        openChatPending = false
        callWeb("openLiveChat", "")
    }

    /** The member secret: made once from random bytes, as hex, and kept in quanevan_member. */
    fun memberSecret(): String {
        val prefs = getSharedPreferences("quanevan_member", Context.MODE_PRIVATE)
        prefs.getString("member_secret", null)?.let { return it }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val secret = bytes.joinToString("", transform = MemberSecretByteFormatter)
        prefs.edit().putString("member_secret", secret).apply()
        return secret
    }

    /** Reads both collections; the page gets one result once both reads have reported. */
    fun fetchAllCloudData() {
        val lock = Any()
        val result = JSONObject()
        val pending = IntRef().apply { element = 2 }
        val db = FirestoreProvider()
        db.collection("appReviews").get()
            .addOnSuccessListener(AppReviewsListener(lock, result, pending, this))
            .addOnFailureListener { fetchAllCloudDataDoneOne(lock, pending, result, this) }
        db.collection("reelComments").get()
            .addOnSuccessListener(ReelCommentsListener(lock, result, pending, this))
            .addOnFailureListener { fetchAllCloudDataDoneOne(lock, pending, result, this) }
    }

    /** Decodes the picked image and tries the recognizer at each angle in turn, upright first. */
    fun recognizeCodeFromUri(uri: Uri) {
        val baseBmp = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (baseBmp == null) {
            sendOcrResultToWeb(false, emptyList(), "")
            return
        }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizeCodeFromUriRunAt(
            listOf(0f, 90f, 180f, 270f), LinkedHashSet(), LinkedHashSet(), this, StringBuilder(),
            baseBmp, recognizer, 0
        )
    }

    /** The code-like tokens of the text (A123, H45, 1234, AH12345), in order, once each. */
    fun extractCodeCandidates(text: String): List<String> =
        Regex("\\b[A-Z]{0,2}[0-9]{2,}\\b").findAll(text.uppercase()).map { it.value }.distinct().toList()

    fun sendOcrResultToWeb(found: Boolean, codes: List<String>, raw: String) = callWeb(
        "onOcrResult",
        JSONObject().put("found", found).put("codes", JSONArray(codes)).put("raw", raw).toString()
    )

    /** Calls the page function with one JavaScript argument, if the page defines it. */
    fun callWeb(function: String, arg: String) = runOnUiThread {
        webView.evaluateJavascript("window.$function && window.$function($arg)", null)
    }

    /** The page's way in, as window.AndroidBridge. */
    class AndroidBridge(private val activity: MainActivity) {
        /** The action's name and five arguments; the actions here take none of them yet. */
        @JavascriptInterface
        fun call(action: String, arg1: String, arg2: String, arg3: String, arg4: String, arg5: String) {
            // Page calls come on a WebView thread; the action runs on the UI thread.
            Handler(Looper.getMainLooper())
                .post(QueuedBridgeCall(activity, action, arg1, arg2, arg3, arg4, arg5))
        }

        companion object {
            @JvmStatic
            fun executeQueuedCall(
                activity: MainActivity, action: String,
                arg1: String, arg2: String, arg3: String, arg4: String, arg5: String
            ) {
                when (action) {
                    "fetchCloudData" -> activity.fetchAllCloudData()
                    "scanCode" -> activity.pickImage.launch("image/*")
                    "openNotificationSettings" ->
                        activity.startActivity(Intent(activity, NotificationSettingsActivity::class.java))
                    "getMemberSecret" -> activity.callWeb("onMemberSecret", JSONObject.quote(activity.memberSecret()))
                    else -> activity.callWeb("onBridgeError", JSONObject.quote("unknown action: $action"))
                }
            }
        }
    }

    companion object {
        const val HOME_URL = "https://shop.example/"
        const val ACTION_LIVE_CHAT_PUSH = "com.quanevan.henna.LIVE_CHAT_PUSH"

        /** Counts one read down; the last one to report sends the whole result to the page. */
        @JvmStatic
        fun fetchAllCloudDataDoneOne(lock: Any, pending: IntRef, result: JSONObject, activity: MainActivity) {
            val json = synchronized(lock) { if (--pending.element == 0) result.toString() else null }
            if (json != null) activity.callWeb("onCloudData", json)
        }

        /**
         * Recognizes the base bitmap turned by angles[idx]; RecognizeRunAtCallback goes on to
         * idx + 1 until a prefixed code is found. Past the last angle the page gets what was found.
         */
        @JvmStatic
        fun recognizeCodeFromUriRunAt(
            angles: List<Float>, allPrefixed: LinkedHashSet<String>, allNumbers: LinkedHashSet<String>,
            activity: MainActivity, rawBuf: StringBuilder, baseBmp: Bitmap, recognizer: TextRecognizer, idx: Int
        ) {
            if (idx >= angles.size) {
                recognizer.close()
                activity.sendOcrResultToWeb(false, allNumbers.toList(), rawBuf.toString())
                return
            }
            val deg = angles[idx]
            val bmp = if (deg == 0f) baseBmp else Bitmap.createBitmap(
                baseBmp, 0, 0, baseBmp.width, baseBmp.height, Matrix().apply { postRotate(deg) }, true
            )
            recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(
                    RecognizeRunAtCallback(rawBuf, activity, allPrefixed, allNumbers, deg, bmp, baseBmp, idx, angles, recognizer)
                )
                // An angle that fails is passed over like one that found nothing.
                .addOnFailureListener {
                    recognizeCodeFromUriRunAt(angles, allPrefixed, allNumbers, activity, rawBuf, baseBmp, recognizer, idx + 1)
                }
        }
    }
}
