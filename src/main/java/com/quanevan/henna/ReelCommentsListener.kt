/*
 * Converts a Firestore snapshot of reel comments into a JSON array stored under reelComments in a
 * shared result, then passes the lock, pending counter and result to
 * MainActivity.fetchAllCloudDataDoneOne.
 */
package com.quanevan.henna

import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref.IntRef
import org.json.JSONArray
import org.json.JSONObject

/** Cloud reel comments listener. */
class ReelCommentsListener(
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
            // Fields go in after id, so a field named id overwrites the document id; null data
            // leaves only id.
            doc.data?.forEach { (k, v) -> item.put(k, v) }
            arr.put(item)
        }
        synchronized(lock) { result.put("reelComments", arr) }
        MainActivity.fetchAllCloudDataDoneOne(lock, pending, result, activity)
    }
}
