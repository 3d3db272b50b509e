/*
 * Defers a call to MainActivity.AndroidBridge.executeQueuedCall, holding the activity and six
 * strings until run.
 */
package com.quanevan.henna

class ExternalSyntheticLambda10(
    val activity: MainActivity,
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
    val fifth: String,
    val sixth: String
) : Runnable {
    override fun run() {
        MainActivity.AndroidBridge.executeQueuedCall(activity, first, second, third, fourth, fifth, sixth)
    }
}
