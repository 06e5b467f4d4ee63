/*
 * Drives MainActivity's options menu: sync, the about sheet and the contribute dialog opened from
 * it. Each test stores a sync list, launches the app and clicks a menu item through the activity's
 * shadow. It then checks toasts, started intents or Firestore documents. openAbout and the nested
 * dialog helpers idle between steps, since the screens react on the main looper.
 */
package com.beldeto.lanstreamer

import android.app.AlertDialog
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.beldeto.lanstreamer.AppLauncher.Companion.launchApp
import com.beldeto.lanstreamer.model.ServerModel
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * One hour in milliseconds, for the sync ages below.
     */
    private val hour = 3_600_000L

    private fun openAbout(main: MainActivity): AboutBottomSheetFragment {
        shadowOf(main).clickMenuItem(R.id.item_about)
        AppLauncher.idle(0.5)
        // single() fails if the about sheet did not open, or opened twice.
        return main.supportFragmentManager.fragments.filterIsInstance<AboutBottomSheetFragment>().single()
    }

    /**
     * A sync within the last minute counts as one this test caused, since every stored age below
     * is older than that.
     */
    private fun syncedRecently() = System.currentTimeMillis() - preference().getLastSyncTime() < 60_000

    @Test
    fun syncFetchesOnlyAfterFiveMinutesAndHomeSyncsByItselfAfterADay() {
        storeSyncList(emptyList(), syncedAgo = 23 * hour)
        launchApp()
        // At 23 hours the home screen must not sync by itself, so the stored time stays old.
        assertFalse(syncedRecently())

        storeSyncList(emptyList(), syncedAgo = 25 * hour)
        val main = launchApp()
        // At 25 hours, past the one-day mark, it syncs on its own.
        waitUntil { latestToast() == "Sync Successful" }
        assertTrue(syncedRecently())

        shadowOf(main).clickMenuItem(R.id.item_sync)
        // Right after that sync, a manual sync fetches nothing and reports the list as current.
        waitUntil { latestToast() == "Server is up to date." }

        storeSyncList(emptyList(), syncedAgo = 6 * 60_000)
        // Cleared so the wait below cannot match the earlier Sync Successful toast.
        ShadowToast.reset()
        // Six minutes is past the five-minute gap, so this manual sync fetches again.
        shadowOf(main).clickMenuItem(R.id.item_sync)
        waitUntil { latestToast() == "Sync Successful" }
        assertTrue(syncedRecently())
    }

    @Test
    fun aboutShowsTheVersionAndOpensLinksWithRatingFallingBackToTheWebStore() {
        storeSyncList(emptyList())
        val main = launchApp()
        val about = openAbout(main)
        assertEquals("v1.0", about.binding.versionName.text)
        about.binding.github.performClick()
        assertEquals("https://github.com/example-developer", shadowOf(main).nextStartedActivity.dataString)

        shadowOf(app).checkActivities(true)
        installBrowser() // a browser, but no app store for market://
        about.binding.cardRating.performClick()
        assertEquals("http://play.google.com/store/apps/details?id=com.beldeto.lanstreamer", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun contributeChecksItsFieldsAndDuplicatesThenStoresAnUnapprovedServer() {
        storeSyncList(listOf(server("Known", "http://known.lan/", "FTP")))
        val main = launchApp()
        val about = openAbout(main)

        fun openDialog(): AlertDialog {
            about.binding.cardContribute.performClick()
            // Each click on the contribute card shows a new dialog; getLatestAlertDialog returns
            // the newest.
            return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        }
        fun AlertDialog.submit(name: String, url: String) {
            findViewById<EditText>(R.id.nameEt).setText(name)
            findViewById<EditText>(R.id.urlEt).setText(url)
            findViewById<Button>(R.id.addBtn).performClick()
            AppLauncher.idle(0.2)
        }
        fun AlertDialog.pickType(position: Int) {
            findViewById<AutoCompleteTextView>(R.id.serverType).showDropDown()
            AppLauncher.idle(0.1)
            val items = shadowOf(app).latestPopupWindow.contentView as ListView
            // Clicks a row of the popup list shown under serverType; the assertions below show
            // position 1 stored as Movie and 2 as TV.
            items.performItemClick(items.getChildAt(position), position, position.toLong())
        }
        // result is read without waiting, so the task must already be complete; singleOrNull gives
        // null when no document matches, or when more than one does.
        fun stored(url: String) = FirebaseFirestore.getInstance().collection("Server").whereEqualTo("url", url).get()
            .result.documents.singleOrNull()?.toObject(ServerModel::class.java)

        val dialog = openDialog()
        dialog.submit("Media", "media.lan")
        // No type has been picked yet, so the empty-field check fails even with a name and url.
        assertEquals("Field can't be empty", latestToast())
        dialog.pickType(1)
        dialog.submit("Known again", "known.lan")
        assertEquals("Server already exists", latestToast())
        // The type picked before the duplicate attempt is still selected, so Movie is stored.
        dialog.submit("Media", "media.lan")
        assertEquals("Server has been successfully listed.", latestToast())
        assertFalse(dialog.isShowing)
        val media = stored("http://media.lan/")!!
        assertEquals(listOf("Media", "Movie", false), listOf(media.name, media.type, media.approve))
        assertNotNull(media.id)
        assertTrue(media.time!! > 0)

        val https = openDialog()
        https.pickType(2)
        https.submit("Secure", "https://secure.lan")
        // A url that already has a scheme is stored as typed, with no trailing slash added.
        assertEquals("TV", stored("https://secure.lan")?.type)

        val closing = openDialog()
        assertTrue(closing.isShowing)
        closing.findViewById<Button>(R.id.close).performClick()
        assertFalse(closing.isShowing)
    }
}
