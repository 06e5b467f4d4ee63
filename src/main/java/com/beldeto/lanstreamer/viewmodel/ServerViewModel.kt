/*
 * Gives the UI server adding and listing of approved servers by passing each call straight to a
 * repository created with this view model.
 */
package com.beldeto.lanstreamer.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.repository.ServerRepository

class ServerViewModel : ViewModel() {

    private val repository = ServerRepository()

    fun addServer(model: ServerModel, callback: (String) -> Unit) {
        repository.addServer(model, callback)
    }

    fun getServerList(): LiveData<List<ServerModel>> {
        return repository.getServerList()
    }
}
