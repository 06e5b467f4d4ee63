/*
 * Checks the server list and favourites screens. openLastScan writes a last-scan list and time to
 * the preferences, launches the app and taps home's view-last-scan button, so every test reaches
 * the list the way a user does. Favourites live both in ServerData.favouriteServerList in memory
 * and as JSON in the preferences. setUp clears the in-memory list so no test inherits another
 * test's favourites.
 */
package com.beldeto.lanstreamer

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.beldeto.lanstreamer.AppLauncher.Companion.launchApp
import com.beldeto.lanstreamer.adapter.ServerAdapter
import com.beldeto.lanstreamer.ads.AdManager
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.utils.ServerData
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class ServerListTest {
    private val alpha = server("Alpha", "http://alpha.lan/", "FTP")
    private val liveTv = server("Live TV", "http://tv.lan/live.m3u8", "TV")

    @Before
    fun setUp() = ServerData.favouriteServerList.clear()

    /** Opens the server list through home's "view last scan" button, as a user does. */
    private fun openLastScan(servers: List<ServerModel>?): Pair<MainActivity, androidx.fragment.app.Fragment> {
        storeSyncList(emptyList())
        // null stores no list, for the empty case; the scan time below is stored either way.
        servers?.let { preference().insertLastScanServerList(Gson().toJson(it)) }
        preference().insertLastScanTime(System.currentTimeMillis())
        val main = launchApp()
        (main.currentFragment() as homeFragment).binding.viewLastScanServer.performClick()
        AppLauncher.idle(0.5)
        // The fragment shown after the tap: the list, or still home when there was nothing to
        // show.
        return main to main.currentFragment()
    }

    private fun storedFavourites() =
        Gson().fromJson(preference().getFavouriteServerList(), Array<ServerModel>::class.java).mapNotNull { it.name }

    @Test
    fun listIsDistinctSortedAndFilteredByChipsWithAnEmptyState() {
        // With no stored list, the tap stays on home and shows a toast.
        assertTrue(openLastScan(null).second is homeFragment)
        assertEquals("No server list found", latestToast())

        // alpha appears twice and the names are unsorted; the list shows each server once, in name
        // order.
        val (_, list) = openLastScan(listOf(server("Zeta", "http://zeta.lan/", "TV"), alpha, alpha, server("Mid", "http://mid.lan/", "Movie")))
        assertTrue(list is ServerListFragment)
        assertEquals(listOf("Alpha", "Mid", "Zeta"), list.rowNames())
        val zeta = list.rows()[2].binding
        assertEquals("http://zeta.lan/", zeta.url.text)
        assertEquals(R.drawable.tv, zeta.typeIcon.drawableResId())

        list.clickChip("TV")
        // The filter may apply after the click returns, hence the wait.
        waitUntil { list.rowNames() == listOf("Zeta") }
        list.clickChip("Other")
        // No Other servers exist, so the empty-state text shows and copy-all hides.
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(R.id.noServerTV).visibility)
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.cardCopyAllServer).visibility)
        list.clickChip("All")
        waitUntil { list.rowNames().size == 3 }
    }

    @Test
    fun rowActionsOpenCopyAndToggleAStoredFavourite() {
        val (main, list) = openLastScan(listOf(alpha, liveTv))
        val (ftpRow, tvRow) = list.rows().map { it.binding }
        // FTP rows offer visit and TV rows offer play now; the other button is GONE.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(ftpRow.visit.visibility, ftpRow.playNow.visibility))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(tvRow.visit.visibility, tvRow.playNow.visibility))

        ftpRow.visit.performClick()
        // With no browser installed yet, visit has nothing to open and shows a toast instead.
        assertEquals("No browser app is installed", latestToast())
        installBrowser()
        tvRow.playNow.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://tv.lan/live.m3u8", opened.dataString)

        ftpRow.copy.performClick()
        assertEquals("http://alpha.lan/", clipboardText())
        list.requireView().findViewById<View>(R.id.cardCopyAllServer).performClick()
        // Copy all writes one TYPE --> url line per row and then a blank line; only the start of
        // the clipboard text is compared.
        assertTrue(clipboardText().startsWith("FTP --> http://alpha.lan/\nTV --> http://tv.lan/live.m3u8\n\n"))

        ftpRow.favourite.performClick()
        assertEquals(R.drawable.love_fill, ftpRow.favourite.drawableResId())
        // One tap updates both the icon and the stored JSON; a second tap undoes both.
        assertEquals(listOf("Alpha"), storedFavourites())
        ftpRow.favourite.performClick()
        assertEquals(R.drawable.love_unfill, ftpRow.favourite.drawableResId())
        assertEquals(emptyList<String>(), storedFavourites())
    }

    @Test
    fun favouritesSurviveARestartAndAreRemovedFromTheFavouritesScreen() {
        val (_, list) = openLastScan(listOf(alpha, liveTv))
        list.rows().forEach { it.binding.favourite.performClick() }

        // Anything found after this must come from the JSON written when the rows were marked.
        ServerData.favouriteServerList.clear() // a new process: only the stored JSON is left
        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.item_favourite)
        AppLauncher.idle(0.5)
        val favourites = main.currentFragment()
        assertTrue(favourites is FavouriteServerFragment)
        assertEquals(listOf("Alpha", "Live TV"), favourites.rowNames())
        favourites.clickChip("TV")
        waitUntil { favourites.rowNames() == listOf("Live TV") }
        favourites.clickChip("All")
        waitUntil { favourites.rowNames().size == 2 }

        favourites.rows()[0].binding.favourite.performClick()
        // Unfavouriting on this screen removes the row from the list as well as from storage.
        waitUntil { favourites.rowNames() == listOf("Live TV") }
        assertEquals(listOf("Live TV"), storedFavourites())
        favourites.rows()[0].binding.copy.performClick()
        assertEquals("http://tv.lan/live.m3u8", clipboardText())
        favourites.requireView().findViewById<View>(R.id.cardCopyAllServer).performClick()
        assertTrue(clipboardText().startsWith("TV --> http://tv.lan/live.m3u8\n\n"))
        favourites.rows()[0].binding.playNow.performClick()
        assertEquals("http://tv.lan/live.m3u8", shadowOf(main).nextStartedActivity.dataString)
        // Favourites sits above home, so navigateUp succeeds and returns there.
        assertTrue(main.onSupportNavigateUp())
        AppLauncher.idle(0.5)
        assertTrue(main.currentFragment() is homeFragment)
    }

    @Test
    fun everyTenthRowIsAnAdRowThatHidesWhenNoAdLoads() {
        // Zero-padding keeps name order equal to number order: Server 02 sorts before Server 10,
        // whereas Server 10 would sort before Server 2.
        val names = (1..12).map { "Server %02d".format(it) }
        val (main, list) = openLastScan(names.map { server(it, "http://$it.lan/", "FTP") })
        assertEquals(names, list.rowNames())
        val rows = list.requireView().findViewById<RecyclerView>(R.id.serverRV)
        // Adapter position 9, the tenth row, is the ad row, while 8 and 10 are server rows; the
        // names above stay complete, so the ad is inserted rather than replacing a server.
        val ad = rows.findViewHolderForAdapterPosition(9) as ServerAdapter.AdsViewHolder
        waitUntil { ad.binding.adsLayout.visibility == View.GONE }
        assertTrue(rows.findViewHolderForAdapterPosition(8) is ServerAdapter.ViewHolder)
        assertTrue(rows.findViewHolderForAdapterPosition(10) is ServerAdapter.ViewHolder)

        // The interstitial never loads, so showing it again does nothing visible.
        AdManager.showInterstitialAd(main)
        AppLauncher.idle(0.5)
        // With no stored interstitial, showInterstitialAd only starts a load, so no activity opens
        // and the list stays on screen.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.currentFragment() is ServerListFragment)
    }
}
