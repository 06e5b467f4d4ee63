/*
 * Holds a process-wide favourite server list that starts out empty.
 */
package com.beldeto.lanstreamer.utils

import com.beldeto.lanstreamer.model.ServerModel

object ServerData {
    val favouriteServerList : MutableList<ServerModel> = mutableListOf()
}
