/*
 * Lets a receiver check connectivity and report each detected change.
 */
package com.beldeto.lanstreamer.service

interface NetworkCallback {
    fun isConnectedToNetwork(): Boolean

    fun onNetworkStateChanged(isConnected: Boolean)
}
