/*
 * Stand-in for ML Kit text recognition, whose engine is native Android code that can't run on a
 * JVM. process() hands the work on to Tesseract (Debian's tesseract-ocr): it writes the bitmap as
 * PNG, runs `tesseract FILE stdout` off the main thread and completes a play-services Task with
 * the text, or fails it when tesseract fails.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

class Text internal constructor(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        // The PNG is written here, so the caller may recycle the bitmap once the task completes.
        val png = File.createTempFile("ocr", ".png")
        png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Thread {
            try {
                val proc = ProcessBuilder("tesseract", png.path, "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val out = proc.inputStream.bufferedReader().readText()
                if (proc.waitFor() == 0) source.setResult(Text(out.trim()))
                else source.setException(IOException("tesseract exited with ${proc.exitValue()}"))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }.start()
        return source.task
    }

    override fun close() {}
}
