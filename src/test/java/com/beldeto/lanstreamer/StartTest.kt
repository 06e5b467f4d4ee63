/*
 * Checks what MainActivity does on start: the first sync of the server list, the home screen's top
 * card, and the toast for a lost connection. The sync test launches three times against one
 * Firestore Server collection and compares the stored sync list by name. The other tests store an
 * empty sync list before launching.
 */
package com.beldeto.lanstreamer

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.beldeto.lanstreamer.AppLauncher.Companion.launchApp
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.utils.ServerData
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = ServerData.favouriteServerList.clear()

    private fun syncedNames() =
        Gson().fromJson(preference().getLastSyncServerList(), Array<ServerModel>::class.java).mapNotNull { it.name }.sorted()

    @Test
    fun firstRunSavesTheApprovedServersOrElseTheBundledListAndLaterRunsSkipTheFetch() {
        // Only this test stores approved servers in the process-wide Firestore stand-in, so none is there yet.
        launchApp()
        // With no approved server in Firestore, the bundled list is saved instead.
        assertEquals(listOf("Local FTP", "Local Media", "Local Movies", "Local TV"), syncedNames())

        val servers = FirebaseFirestore.getInstance().collection("Server")
        servers.document().set(ServerModel(null, "Beta", "http://beta.lan/", "FTP", true, 1))
        servers.document().set(ServerModel(null, "Alpha", "http://alpha.lan/", "TV", true, 1))
        // Pending has approve false, so it is left out of the saved list.
        servers.document().set(ServerModel(null, "Pending", "http://pending.lan/", "TV", false, 1))
        // A sync time of 0 makes the next launch fetch again.
        preference().insertLastSyncTime(0)
        launchApp()
        assertEquals(listOf("Alpha", "Beta"), syncedNames())
        assertTrue(preference().getLastSyncTime() > 0)

        servers.document().set(ServerModel(null, "Gamma", "http://gamma.lan/", "TV", true, 1))
        launchApp()
        // Gamma is approved, but the last sync is recent, so the saved list does not change.
        assertEquals(listOf("Alpha", "Beta"), syncedNames())
    }

    @Test
    fun homeTopCardShowsPingAddressVpnAndLastScan() {
        storeSyncList(emptyList())
        val home = launchApp().currentFragment() as homeFragment
        val card = home.binding
        // The Yes/No value fills in after a background check, hence the wait.
        waitUntil { card.bdixConnected.text == "Yes" }
        assertTrue(card.ipAddress.text.matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertEquals("No", card.vpnActive.text)
        assertEquals("Not Yet", card.lastScan.text)
        assertEquals(View.GONE, card.viewLastScanServer.visibility)

        val minute = 60_000L
        // Age to label: under a minute gives Just now, 90 s gives 1 minute, 70 minutes gives 1
        // hour, and 30 hours gives Yesterday.
        val labels = mapOf(500L to "Just now", 90_000L to "1 minute ago", 10 * minute to "10 minutes ago",
            70 * minute to "1 hour ago", 5 * 60 * minute to "5 hours ago", 30 * 60 * minute to "Yesterday")
        for ((ago, label) in labels) {
            preference().insertLastScanTime(System.currentTimeMillis() - ago)
            home.getTopCardInfo()
            assertEquals(label, card.lastScan.text)
        }
        preference().insertLastScanTime(1_700_049_600_000) // 15 November 2023, noon UTC
        home.getTopCardInfo()
        // An older scan shows its day, month name and year instead of a relative age.
        assertEquals("15 November, 2023", card.lastScan.text)
        // Once a scan time is stored, the view-last-scan button shows.
        assertEquals(View.VISIBLE, card.viewLastScanServer.visibility)

        setVpnActive()
        // getTopCardInfo reads the VPN state on every call, so the card updates without a
        // relaunch.
        home.getTopCardInfo()
        assertEquals("Yes", card.vpnActive.text)
    }

    @Test
    fun lostConnectionIsToldToTheUser() {
        storeSyncList(emptyList())
        launchApp()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, the broadcast leads to a report of no connection; that differs
        // from the starting state of true, so the toast shows.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { latestToast() == "No internet connection" }
    }
}
