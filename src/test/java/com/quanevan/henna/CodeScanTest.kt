/*
 * The code scan action, from the picked photo to the codes on the page, with the candidate rules
 * that RecognizeRunAtCallback sorts by.
 */
package com.quanevan.henna

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics lets BitmapFactory decode the picked PNG into real pixels and lets
 * Bitmap.createBitmap make the turned copies the recognizer reads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CodeScanTest {
    /** Asks for a scan as the page does and hands back [picked] as the user's pick. */
    private fun scan(picked: Uri?): JSONObject {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bridgeCall("scanCode")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val code = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // A cancelled result carries no data, so the pick callback gets a null uri and answers not
        // found at once.
        shadowOf(activity).receiveResult(pick.intent, code, picked?.let { Intent().setData(it) })
        // Recognition finishes through task listeners, so the main looper is idled until callWeb
        // has delivered onOcrResult.
        waitFor { activity.page().lastEvaluatedJavascript?.contains("onOcrResult") == true }
        return JSONObject(activity.lastAnswer("onOcrResult"))
    }

    private fun image(name: String): Uri {
        val file = File.createTempFile("pick", ".png")
        // The resource is copied into a temp file so the content resolver can open it through a
        // file Uri.
        javaClass.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    @Test
    fun prefixedCodeInThePhotoReachesThePage() {
        // The upright reading is expected to hold the prefixed code A123, so the scan stops there
        // with found true and raw holds only that reading.
        val result = scan(image("a123.png"))
        assertEquals(true, result.getBoolean("found"))
        assertEquals("A123", result.getJSONArray("codes").getString(0))
        assertEquals("A123", result.getString("raw").trim())
    }

    @Test
    fun plainNumbersAreSentNotFoundAfterEveryAngle() {
        // With no prefixed code every angle runs, and past the last one recognizeCodeFromUriRunAt
        // sends found false with allNumbers in the order first seen.
        val result = scan(image("numbers.png"))
        assertEquals(false, result.getBoolean("found"))
        // The upright reading comes first; what Tesseract makes of the turned copies may vary.
        assertEquals(listOf("1234", "5678"), List(2) { result.getJSONArray("codes").getString(it) })
    }

    @Test
    fun cancelledOrUnreadablePicksAnswerNotFound() {
        assertEquals("""{"found":false,"codes":[],"raw":""}""", scan(null).toString())
        val notAnImage = File.createTempFile("pick", ".png").apply { writeText("not an image") }
        // decodeStream gives null for text bytes, so recognizeCodeFromUri answers exactly as a
        // cancelled pick does.
        assertEquals("""{"found":false,"codes":[],"raw":""}""", scan(Uri.fromFile(notAnImage)).toString())
    }

    @Test
    fun candidatesAreCodeLikeTokensInOrderOnceEach() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // h45 is matched after uppercasing, the second A123 is dropped by distinct, 7 has one
        // digit, and ABC12X has no word boundary around any digit run.
        assertEquals(listOf("A123", "H45", "1234", "AH12345"),
            activity.extractCodeCandidates("Code A123, h45 or 1234; AH12345 A123 7 ABC12X"))
    }
}
