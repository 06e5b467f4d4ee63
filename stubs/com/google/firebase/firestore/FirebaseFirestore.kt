// Stand-in for Cloud Firestore, which no registry here serves: each collection is kept in memory for
// the life of the process. Only the members that the app calls.
package com.google.firebase.firestore

import com.google.gson.JsonObject

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, MutableMap<String, JsonObject>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(synchronized(collections) { collections.getOrPut(collectionPath) { linkedMapOf() } })

    companion object {
        private val instance = FirebaseFirestore()

        // Needs no initialized FirebaseApp, unlike the real getInstance, which throws without one.
        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
