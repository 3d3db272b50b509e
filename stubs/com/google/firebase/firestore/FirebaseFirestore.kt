/*
 * Stand-in for Cloud Firestore, which no registry here serves: a small local document store with
 * only the members the app calls. Its documents come from the JSON file that the system property
 * firestore.data names, shaped {"collection": {"documentId": {fields}}}. A read completes a
 * play-services Task, whose listeners run on the main thread as Firestore's do; a missing or
 * unreadable file fails it.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun get(): Task<QuerySnapshot> {
        val source = TaskCompletionSource<QuerySnapshot>()
        try {
            val name = System.getProperty("firestore.data") ?: throw FileNotFoundException("firestore.data is not set")
            // A collection that the file lacks is empty, as an unwritten collection is.
            val docs = JSONObject(File(name).readText()).optJSONObject(path) ?: JSONObject()
            source.setResult(QuerySnapshot(docs.keys().asSequence().map { id ->
                val fields = docs.getJSONObject(id)
                DocumentSnapshot(id, fields.keys().asSequence().associateWith { fields.get(it) })
            }.toList()))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?)
