/*
 * Reacts to connectivity-change broadcasts by asking its callback whether the device is connected.
 * It then passes that answer back through the same callback.
 */
package com.beldeto.lanstreamer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkChangeReceiver(private val callback: NetworkCallback) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            // Runs on the IO dispatcher, so onNetworkStateChanged is called off the main thread.
            CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                val isConnected = callback.isConnectedToNetwork()
                callback.onNetworkStateChanged(isConnected)
            }
        }
    }

}
