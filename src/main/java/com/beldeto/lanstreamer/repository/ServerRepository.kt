package com.beldeto.lanstreamer.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.FirebaseFirestore
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.utils.TAG
import com.beldeto.lanstreamer.utils.collectionServer

class ServerRepository {

    private val db = FirebaseFirestore.getInstance()

    fun addServer(model: ServerModel, callback: (String) -> Unit) {
        // document() with no path creates a reference with a generated ID. The ID is copied into
        // the model before set(), so the stored document carries its own id.
        db.collection(collectionServer).document().let {
            model.id = it.id
            it.set(model)
                .addOnSuccessListener {
                    callback("Success")
                }
                .addOnFailureListener {
                    callback("Failure")
                }
        }
    }

    /**
     * Returns at once. The LiveData gets a value only after the query completes successfully.
     */
    fun getServerList(): LiveData<List<ServerModel>> {
        val data = MutableLiveData<List<ServerModel>>()
        db.collection(collectionServer)
            .whereEqualTo("approve", true)
            .orderBy("name")
            .get()
            .addOnCompleteListener {
                // On failure no value is ever posted, so observers receive nothing.
                if (it.isSuccessful) {

                    // documents is the result field in the task
                    val fetchedData = it.result!!.documents

                    // we need to get the model from the result
                    // here each document is mapped to the model
                    // and they are added to the list
                    val list = fetchedData.mapNotNull { doc ->
                        doc.toObject(ServerModel::class.java)
                    }

                    Log.e(TAG, "getServer: $list")

                    // Firestore task listeners run on the main thread by default, which setting
                    // value requires.
                    data.value = list
                }
            }
        return data
    }

}
