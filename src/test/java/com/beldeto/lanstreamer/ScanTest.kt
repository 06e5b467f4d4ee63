/*
 * Drives the home screen's scan against local web servers from LocalServers. The test comments
 * treat url's second argument as a reply delay in milliseconds. Each test stores a sync list,
 * launches the app and taps scanBtn. It then waits for tvScanning to read Scan Completed before
 * checking the per-type counts, the saved last-scan JSON and what the list screen shows.
 */
package com.beldeto.lanstreamer

import android.view.View
import android.widget.Button
import com.beldeto.lanstreamer.AppLauncher.Companion.launchApp
import com.beldeto.lanstreamer.model.ServerModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Test
    fun scanCountsOnlyServersAnswering200Or301Or302AndSavesThem() = LocalServers().use { web ->
        storeSyncList(listOf(server("Ftp", web.url(200, 0, "ftp"), "FTP"), server("Movie", web.url(301, 100, "m"), "Movie"),
            server("Tv", web.url(302, 200, "tv"), "TV"), server("Missing", web.url(404, 300, "o"), "Other"),
            server("Closed", LocalServers.closedPortUrl(), "Other"), server("Ftp scheme", "ftp://127.0.0.1:1/", "Other")))
        val main = launchApp()
        // The current fragment must be home right after launch, or the cast fails.
        val home = (main.currentFragment() as homeFragment).binding
        home.scanBtn.performClick()
        waitUntil { home.tvScanning.text == "Scan Completed" }
        assertEquals("Found 3 Working Servers", home.workingServer.text.toString())
        // Counts are per type: FTP, Movie, TV, Other. All three Other servers failed, so Other
        // stays 0.
        assertEquals(listOf("1", "1", "1", "0"), listOf(home.ftpCount, home.movieCount, home.tvCount, home.othersCount).map { it.text })
        assertEquals("100%", home.progressPer.text)
        assertEquals("Start Scanning", home.scanBtn.text)
        assertEquals("Just now", home.lastScan.text)
        // Only the saved names are compared, not their order.
        val saved = Gson().fromJson(preference().getLastScanServerList(), Array<ServerModel>::class.java)
        assertEquals(setOf("Ftp", "Movie", "Tv"), saved.map { it.name }.toSet())

        home.cardShowServer.performClick()
        AppLauncher.idle(0.5)
        // On the list screen the same three appear sorted by name.
        assertEquals(listOf("Ftp", "Movie", "Tv"), main.currentFragment().rowNames())
    }

    @Test
    fun aScanOfManyServersCompletesOnlyWhenEveryCheckHasAnswered() = LocalServers().use { web ->
        // All but the last answer at once; the last answers after the others.
        storeSyncList((1..119).map { server("S$it", web.url(200, 300, "s$it"), "FTP") } + server("Last", web.url(200, 1500, "last"), "TV"))
        val home = (launchApp().currentFragment() as homeFragment).binding
        home.scanBtn.performClick()
        // Twenty seconds allows for all 120 checks plus the last one's 1.5 s delay.
        waitUntil(20.0) { home.tvScanning.text == "Scan Completed" }
        assertEquals("Found 120 Working Servers", home.workingServer.text.toString())
        // The last server is TV, so FTP counts 119 and TV counts 1; a lost or doubled answer would
        // change these numbers.
        assertEquals(listOf("119", "1"), listOf(home.ftpCount.text, home.tvCount.text))
        assertEquals(120, Gson().fromJson(preference().getLastScanServerList(), Array<ServerModel>::class.java).size)
    }

    @Test
    fun firstTapWithNoListLoadsTheBundledListAndAScanWithNoLiveServerSaysSo() {
        storeSyncList(emptyList())
        val home = (launchApp().currentFragment() as homeFragment).binding
        // With an empty stored list, the first tap only loads the bundled list and starts no scan.
        home.scanBtn.performClick()
        assertEquals("Please Wait. Server Downloading...", latestToast())
        assertEquals(View.GONE, home.tvScanning.visibility)
        // server.json's servers on 127.0.0.1:8090, where nothing listens
        home.scanBtn.performClick()
        waitUntil(15.0) { home.tvScanning.text == "Scan Completed" }
        // No check succeeds, so the no-server toast shows and the show-server card stays hidden.
        assertEquals("Unfortunately, no server found -_-", latestToast())
        assertEquals(View.GONE, home.cardShowServer.visibility)
    }

    @Test
    fun activeVpnShowsTheVpnDialogInsteadOfScanning() {
        storeSyncList(listOf(server("Any", LocalServers.closedPortUrl(), "TV")))
        setVpnActive()
        val home = (launchApp().currentFragment() as homeFragment).binding
        // The VPN check comes before scanning, so the dialog appears and tvScanning never shows.
        home.scanBtn.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, home.tvScanning.visibility)
        dialog.findViewById<Button>(R.id.okBtn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun stoppingAScanKeepsItsResultOnlyFromTenLiveServers() = LocalServers().use { web ->
        for ((live, kept) in listOf(9 to false, 10 to true)) {
            // Answers come 50 ms apart; the last server answers only after the scan is stopped.
            storeSyncList((1..live).map { server("S$it", web.url(200, 50 * it, "s$it"), "FTP") } +
                server("Slow", web.url(200, 2000, "slow"), "TV"))
            val home = (launchApp().currentFragment() as homeFragment).binding
            home.scanBtn.performClick()
            // Waits until every fast server has counted; the slow one is still pending when the
            // stop tap lands.
            waitUntil { home.ftpCount.text == "$live" }
            // A tap during a scan stops it and resets the button text.
            home.scanBtn.performClick()
            assertEquals("Start Scanning", home.scanBtn.text)
            if (kept) {
                assertEquals("Scan Canceled", home.tvScanning.text)
                assertEquals(View.VISIBLE, home.cardShowServer.visibility)
                assertEquals("10", home.ftpCount.text)
            } else {
                assertEquals(View.GONE, home.tvScanning.visibility)
                assertEquals(View.GONE, home.cardShowServer.visibility)
                // Below ten live servers, the counts are reset to 0 as well.
                assertEquals("0", home.ftpCount.text)
            }
        }
    }
}
