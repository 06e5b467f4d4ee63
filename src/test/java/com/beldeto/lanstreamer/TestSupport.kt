/*
 * Helpers for Robolectric tests that read the test application's toasts, clipboard and
 * preferences, seed a last-sync server list, and reach the current navigation fragment's server
 * rows and filter chips. They also fake a VPN, a browser and HTTP servers. waitUntil is the
 * polling loop: it re-checks a condition and runs AppLauncher.idle(0.1) between checks until the
 * condition holds or the time is spent. LocalServers answers on real sockets from a background
 * thread pool, so its replies arrive off the main thread.
 */
package com.beldeto.lanstreamer

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beldeto.lanstreamer.adapter.ServerAdapter
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors

val app get() = RuntimeEnvironment.getApplication()
fun preference() = ServerPreference(app)
/**
 * Passes name as both of the first two ServerModel arguments, so those two fields are always equal
 * for servers built here.
 */
fun server(name: String, url: String, type: String) = ServerModel(name, name, url, type, true, 0)
fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
/**
 * Throws if nothing has been copied, since primaryClip is asserted non-null, and reads only the
 * first clip item.
 */
fun clipboardText() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
fun ImageView.drawableResId() = shadowOf(drawable).createdFromResId

/** Stores the last-sync list as synced [syncedAgo] ms ago; the start then skips the first fetch. */
fun storeSyncList(servers: List<ServerModel>, syncedAgo: Long = 0) {
    preference().insertLastSyncServerList(Gson().toJson(servers))
    // The time is stored relative to now: syncedAgo 60_000 records a sync one minute before the
    // call.
    preference().insertLastSyncTime(System.currentTimeMillis() - syncedAgo)
}

fun waitUntil(seconds: Double = 10.0, condition: () -> Boolean) {
    // Uses the monotonic clock, so 10.0 s gives an end of now plus 10_000_000_000 ns.
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    // The condition is checked before any idling, so one that is already true returns at once
    // without advancing the looper, and one that stays false fails with IllegalStateException once
    // the time is spent.
    while (!condition()) {
        check(System.nanoTime() < end) { "condition not met in $seconds s" }
        AppLauncher.idle(0.1)
    }
}

/**
 * Each !! throws if there is no nav host fragment or it has no primary navigation fragment.
 */
fun MainActivity.currentFragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

fun Fragment.rows(): List<ServerAdapter.ViewHolder> {
    val list = requireView().findViewById<RecyclerView>(R.id.serverRV)
    // Only attached child views are visited, so rows scrolled out of the list are missing, and
    // sorting by bindingAdapterPosition puts the rest in data order rather than child-view order.
    return (0 until list.childCount).mapNotNull { list.getChildViewHolder(list.getChildAt(it)) as? ServerAdapter.ViewHolder }
        .sortedBy { it.bindingAdapterPosition }
}

fun Fragment.rowNames() = rows().map { it.binding.name.text.toString() }

fun Fragment.clickChip(text: String) {
    // single throws unless exactly one chip has exactly this text, and every child is cast to
    // TextView.
    val chips = requireView().findViewById<ChipGroup>(R.id.chipGroup)
    (0 until chips.childCount).map { chips.getChildAt(it) }.single { (it as android.widget.TextView).text == text }.performClick()
}

/**
 * Gives the active network a VPN transport in the connectivity shadow, so code that reads that
 * network's capabilities sees a VPN.
 */
fun setVpnActive() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
}

/** Lets an app handle ACTION_VIEW for web addresses. */
fun installBrowser() {
    val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
    // Adds the activity only if it is absent, then gives it a VIEW filter for http and https data,
    // so resolving a web link finds it.
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
    })
}

/** An HTTP server on 127.0.0.1: a request for /<code>/<delay ms>/<name> answers <code> after that delay. */
class LocalServers : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, delay) = exchange.requestURI.path.split("/").drop(1).take(2).map { it.toInt() }
            Thread.sleep(delay.toLong())
            // A length of -1 sends no body, so closing the exchange ends the response.
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        // A cached pool lets delayed requests sleep in parallel instead of waiting in turn on the
        // server's own dispatcher thread.
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(code: Int, delayMs: Int, name: String) = "http://127.0.0.1:${server.address.port}/$code/$delayMs/$name"

    override fun close() = server.stop(0)

    companion object {
        // Binds a free port and closes it at once, so the URL names a port with no listener.
        fun closedPortUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
    }
}
