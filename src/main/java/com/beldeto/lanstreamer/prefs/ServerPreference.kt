/*
 * Keeps the favourite server list, the last scanned and last synced server lists, and the last
 * scan and sync times in the private "server_pref" SharedPreferences file. Each insert puts one
 * key through a shared editor and commits it right away, so a later getter sees the new value.
 */
package com.beldeto.lanstreamer.prefs

import android.content.Context
import android.content.SharedPreferences

class ServerPreference(context: Context) {

    private val FAVOURITE_STATUS = "favourite_data"
    private val LAST_SCAN_SERVER = "last_scan_server"
    private val LAST_SCAN_TIME = "last_scan_time"

    private val LAST_SYNC_SERVER = "last_sync_server"
    private val LAST_SYNC_TIME = "last_sync_time"


    private val preference: SharedPreferences = context.getSharedPreferences("server_pref", Context.MODE_PRIVATE)
    /**
     * Created once and reused by every insert; commit writes synchronously and returns before the
     * method does.
     */
    private val editor: SharedPreferences.Editor = preference.edit()

    fun insertFavouriteServerList(list: String) {
        editor.putString(FAVOURITE_STATUS, list)
        editor.commit()
    }
    fun getFavouriteServerList(): String? {
        // Gives an empty string when nothing has been stored yet; the other list getters do the
        // same.
        return preference.getString(FAVOURITE_STATUS, "")
    }

    fun insertLastScanServerList(list: String) {
        editor.putString(LAST_SCAN_SERVER, list)
        editor.commit()
    }
    fun getLastScanServerList(): String? {
        return preference.getString(LAST_SCAN_SERVER, "")
    }

    fun insertLastScanTime(time: Long) {
        editor.putLong(LAST_SCAN_TIME, time)
        editor.commit()
    }
    fun getLastScanTime(): Long {
        // Gives 0 until a scan time is stored; the sync-time getter works the same way.
        return preference.getLong(LAST_SCAN_TIME, 0)
    }

    fun insertLastSyncServerList(list: String) {
        editor.putString(LAST_SYNC_SERVER, list)
        editor.commit()
    }
    fun getLastSyncServerList(): String? {
        return preference.getString(LAST_SYNC_SERVER, "")
    }

    fun insertLastSyncTime(time: Long) {
        editor.putLong(LAST_SYNC_TIME, time)
        editor.commit()
    }
    fun getLastSyncTime(): Long {
        return preference.getLong(LAST_SYNC_TIME, 0)
    }


}
