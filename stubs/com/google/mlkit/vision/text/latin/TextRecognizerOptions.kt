/*
 * Stand-in for ML Kit's Latin-script recognizer options; Tesseract reads Latin script by default.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
