/*
 * Handles ML Kit text for one rotation angle, sorting code candidates into prefixed and plain sets
 * shared across angles. The first angle that yields a prefixed code ends the search by sending
 * both sets and the raw text to the web side; otherwise recognition moves to the next angle.
 */
package com.quanevan.henna

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer

/** ML Kit recognizer callback. */
class RecognizeRunAtCallback(
    val rawBuf: StringBuilder,
    val activity: MainActivity,
    val allPrefixed: LinkedHashSet<String>,
    val allNumbers: LinkedHashSet<String>,
    val deg: Float,
    val bmp: Bitmap,
    val baseBmp: Bitmap,
    val idx: Int,
    val angles: List<Float>,
    val recognizer: TextRecognizer
) : (Text) -> Unit {
    override operator fun invoke(visionText: Text) {
        val fullText = visionText.text
        if (fullText.isNotBlank()) rawBuf.append(fullText).append("\n")
        activity.extractCodeCandidates(fullText).forEach {
            // For example A123 and H45 count as prefixed, while 1234 and AH12345 go to allNumbers.
            if (Regex("^(AH|A|H|M)[0-9]{2,4}$").matches(it)) allPrefixed.add(it) else allNumbers.add(it)
        }
        // The base bitmap is kept for later angles; only a distinct rotated copy is recycled.
        if (deg != 0f && bmp != baseBmp) bmp.recycle()
        if (allPrefixed.isNotEmpty()) {
            val finalList = LinkedHashSet<String>()
            finalList.addAll(allPrefixed)
            finalList.addAll(allNumbers)
            activity.sendOcrResultToWeb(true, finalList.toList(), rawBuf.toString())
            return
        }
        MainActivity.recognizeCodeFromUriRunAt(angles, allPrefixed, allNumbers, activity, rawBuf, baseBmp, recognizer, idx + 1)
    }
}
