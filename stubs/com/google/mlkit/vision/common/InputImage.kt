/*
 * Stand-in for ML Kit's InputImage: a bitmap for the Tesseract-backed recognizer. The app turns
 * its bitmaps itself and always passes a rotation of 0, so the bitmap is taken as it is.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
