/*
 * Supplies the default FirebaseFirestore instance as a no-argument function, fetching it from
 * getInstance on every invoke.
 */
package com.quanevan.henna

import com.google.firebase.firestore.FirebaseFirestore

object FirestoreProvider : () -> FirebaseFirestore {
    override operator fun invoke(): FirebaseFirestore {
        return FirebaseFirestore.getInstance()
    }
}
