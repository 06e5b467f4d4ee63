/*
 * Hosts the navigation graph and tells the user when internet access drops or returns. onCreate
 * takes the NavController from nav_host_fragment and ties it to the action bar, which routes the
 * up arrow through onSupportNavigateUp. Between onStart and onStop, a NetworkChangeReceiver built
 * with this activity as its NetworkCallback listens for connectivity broadcasts. Its reports reach
 * onNetworkStateChanged, which compares each one with the last state shown.
 */
package com.beldeto.lanstreamer

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import com.beldeto.lanstreamer.service.NetworkCallback
import com.beldeto.lanstreamer.service.NetworkChangeReceiver

class MainActivity : AppCompatActivity(), NetworkCallback {
    private lateinit var navController: NavController
    private val networkChangeReceiver = NetworkChangeReceiver(this)
    /**
     * The last state told to the user. The receiver reports the current state as soon as it is
     * registered, so only a change from this one is shown.
     */
    private var isConnected = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The cast throws if nav_host_fragment is not a NavHostFragment; navController must be set
        // here before onSupportNavigateUp can use it.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        setupActionBarWithNavController(navController)
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        // Paired with the register in onStart; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(networkChangeReceiver)
        super.onStop()
    }

    override fun isConnectedToNetwork(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // No active network gives null capabilities, and the == true comparison turns that null
        // into false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    override fun onNetworkStateChanged(isConnected: Boolean) {
        // Called from a background thread; the toast needs the main thread.
        runOnUiThread {
            // Example: isConnected starts true, so a first report of true shows nothing, a false
            // shows the offline toast, and a second false in a row shows nothing.
            if (isConnected != this.isConnected) {
                val message = if (isConnected) "Back online" else "No internet connection"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            this.isConnected = isConnected
        }
    }
}
