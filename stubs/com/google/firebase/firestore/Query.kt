// Stand-in for Cloud Firestore's Query: filters and sorts the stored documents' fields in memory.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

open class Query internal constructor(
    internal val documents: MutableMap<String, JsonObject>,
    private val filters: List<(JsonObject) -> Boolean> = emptyList(),
    private val order: Comparator<JsonObject>? = null,
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = Gson().toJsonTree(value)
        val filter: (JsonObject) -> Boolean = { it.get(field) == expected }
        return Query(documents, filters + filter, order)
    }

    /** Like Firestore, leaves out the documents that lack the field. */
    fun orderBy(field: String): Query {
        val byField = compareBy<JsonObject> { it.get(field).sortKey() }
        val hasField: (JsonObject) -> Boolean = { it.has(field) && !it.get(field).isJsonNull }
        return Query(documents, filters + hasField, order?.then(byField) ?: byField)
    }

    fun get(): Task<QuerySnapshot> {
        val matches = synchronized(documents) { documents.values.map { it.deepCopy() } }.filter { doc -> filters.all { it(doc) } }
        // Returns an already completed task, whereas real Firestore completes it later, after
        // reading from its cache or the server.
        return Tasks.forResult(QuerySnapshot(order?.let { matches.sortedWith(it) } ?: matches))
    }

    private fun JsonElement?.sortKey(): Comparable<*>? {
        val primitive = this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        return when {
            primitive.isNumber -> primitive.asDouble
            primitive.isBoolean -> primitive.asBoolean
            else -> primitive.asString
        }
    }
}

class CollectionReference internal constructor(documents: MutableMap<String, JsonObject>) : Query(documents) {
    /** A reference to a new document with a generated id. */
    fun document(): DocumentReference = DocumentReference(documents, java.util.UUID.randomUUID().toString().replace("-", "").take(20))
}

class DocumentReference internal constructor(private val documents: MutableMap<String, JsonObject>, val id: String) {
    /**
     * Serializes with Gson's field names, so Firestore mapping annotations such as PropertyName
     * are ignored here.
     */
    fun set(data: Any): Task<Void> {
        val fields = Gson().toJsonTree(data).asJsonObject
        synchronized(documents) { documents[id] = fields }
        return Tasks.forResult(null)
    }
}

class QuerySnapshot internal constructor(fields: List<JsonObject>) {
    val documents: List<DocumentSnapshot> = fields.map { DocumentSnapshot(it) }
}

class DocumentSnapshot internal constructor(private val fields: JsonObject) {
    fun <T> toObject(valueType: Class<T>): T? = Gson().fromJson(fields, valueType)
}
