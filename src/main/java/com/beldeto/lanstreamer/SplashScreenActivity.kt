/*
 * Shows a splash screen that uses a stored last-sync time to decide whether to fetch a server list
 * before opening MainActivity. On first run (sync time 0), it observes the view model's server
 * list and races it against a 3.5-second timeout. Whichever finishes first cancels the other,
 * saves the list as JSON with the current time, and continues. The saved list is the online one if
 * it is non-empty, otherwise the bundled asset list. Every path ends in goToNextActivity, which
 * loads the saved favourites into ServerData and starts MainActivity after 700 ms.
 */
package com.beldeto.lanstreamer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beldeto.lanstreamer.databinding.ActivitySplashScreenBinding
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.beldeto.lanstreamer.utils.ServerData
import com.beldeto.lanstreamer.viewmodel.ServerViewModel
import java.io.BufferedReader
import java.io.InputStreamReader

class SplashScreenActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashScreenBinding
    private lateinit var preference: ServerPreference
    private val serverViewModel: ServerViewModel by viewModels()
    private val onlineServerList: MutableList<ServerModel> = mutableListOf()
    /**
     * Read from assets in onCreate before any fetch, so it is ready as the fallback when the
     * online list is empty.
     */
    private var offlineServerList: List<ServerModel> = listOf()
    private var favouriteServerList: MutableList<ServerModel> = mutableListOf()
    /**
     * Used only for the fetch timeout, so clearing it in the observer and in onDestroy cancels
     * just that timeout, not the navigation post, which goes through its own Handler.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Making fully transparent statusBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.let { window ->
                window.insetsController?.hide(WindowInsets.Type.statusBars())
                window.statusBarColor = Color.TRANSPARENT
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }

        preference = ServerPreference(this)
        offlineServerList = jsonFileToMutableList(this)
        // Zero means nothing has been saved yet; any other value reuses the stored list and skips
        // the network fetch entirely.
        if (preference.getLastSyncTime() == 0L) {
            getOnlineServerList()
        } else {
            goToNextActivity()
        }
    }

    private fun getOnlineServerList() {
        onlineServerList.clear()

        // Fetching online ServerList from the view model
        val serverListData = serverViewModel.getServerList()
        serverListData.observe(this) { serverList ->
            onlineServerList.addAll(serverList.distinct().shuffled())
            timeoutHandler.removeCallbacksAndMessages(null)
            insertLastSyncServerList()
        }

        // Change text message and go on with the offline list if taking longer than 3.5 secs; a
        // later answer is then ignored, so the list is saved and MainActivity started only once.
        timeoutHandler.postDelayed({
            serverListData.removeObservers(this)
            binding.middleText.text = "The data fetch is taking longer than expected. Please be patient..."
            insertLastSyncServerList()
        }, 3500)
    }

    private fun insertLastSyncServerList() {
        // If the online result was empty or the timeout fired first, the asset list is saved
        // instead; if that failed to load too, an empty JSON array is stored.
        val serverList: List<ServerModel> = onlineServerList.ifEmpty { offlineServerList }
        val serverListString = Gson().toJson(serverList)
        preference.insertLastSyncServerList(serverListString) // Saving ServerList in preference
        // Storing a non-zero time makes every later launch take the goToNextActivity branch in
        // onCreate.
        preference.insertLastSyncTime(System.currentTimeMillis()) // Saving Last Sync Time in preference
        goToNextActivity()
    }

    private fun goToNextActivity() {
        // Getting favourite server list from preference
        val favouriteServerListString = preference.getFavouriteServerList()
        if (!favouriteServerListString.isNullOrEmpty()){
            favouriteServerList = Gson().fromJson(favouriteServerListString, Array<ServerModel>::class.java).toMutableList()
            // Adds the stored favourites, deduplicated and sorted by name, to the shared
            // ServerData list without clearing it first.
            ServerData.favouriteServerList.addAll(favouriteServerList.distinct().sortedBy { it.name })
        }

        // Moving to next activity (MainActivity)
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 700)// Little Delay
    }

    private fun jsonFileToMutableList(context: Context): MutableList<ServerModel> {
        val assetManager = context.assets
        // Any exception opening or parsing server.json is printed and turned into an empty list,
        // so a bad asset only removes the offline fallback.
        return try {
            val inputStream = assetManager.open("server.json")
            val reader = BufferedReader(InputStreamReader(inputStream))
            val jsonString = reader.use { it.readText() }
            val gson = Gson()
            val itemType = object : TypeToken<MutableList<ServerModel>>() {}.type
            gson.fromJson(jsonString, itemType)
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending timeout so it cannot save the list or start MainActivity after this
        // activity is destroyed; the 700 ms navigation post is not cancelled here.
        timeoutHandler.removeCallbacksAndMessages(null)
    }
}
