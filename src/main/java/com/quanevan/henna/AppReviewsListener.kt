/*
 * Builds a JSON array of app review documents, each with its id and fields, puts it under
 * appReviews in the shared result, then reports to MainActivity.fetchAllCloudDataDoneOne.
 */
package com.quanevan.henna

import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref.IntRef
import org.json.JSONArray
import org.json.JSONObject

/** Cloud app reviews listener. */
class AppReviewsListener(
    val lock: Any,
    val result: JSONObject,
    val pending: IntRef,
    val activity: MainActivity
) : (QuerySnapshot) -> Unit {
    override operator fun invoke(snap: QuerySnapshot) {
        val arr = JSONArray()
        snap.documents.forEach { doc ->
            val item = JSONObject()
            item.put("id", doc.id)
            doc.data?.forEach { (k, v) -> item.put(k, v) }
            arr.put(item)
        }
        // Only the write into the shared result holds the lock; the array itself is built outside
        // it.
        synchronized(lock) { result.put("appReviews", arr) }
        MainActivity.fetchAllCloudDataDoneOne(lock, pending, result, activity)
    }
}
