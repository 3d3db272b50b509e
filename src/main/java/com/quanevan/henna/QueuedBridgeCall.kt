/*
 * Defers a call to MainActivity.AndroidBridge.executeQueuedCall, holding the activity, the action
 * and its five arguments until run.
 */
package com.quanevan.henna

class QueuedBridgeCall(
    val activity: MainActivity,
    val action: String,
    val arg1: String,
    val arg2: String,
    val arg3: String,
    val arg4: String,
    val arg5: String
) : Runnable {
    override fun run() {
        MainActivity.AndroidBridge.executeQueuedCall(activity, action, arg1, arg2, arg3, arg4, arg5)
    }
}
