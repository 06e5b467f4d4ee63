/*
 * Drives the home screen of a LAN server scanner: it keeps a list of ServerModel entries, checks
 * each entry's URL and shows counts, progress and network details. The server list comes from the
 * last sync saved in ServerPreference. syncServer refreshes it from ServerViewModel, and the
 * bundled server.json asset fills it when a tap finds it empty. startScanPerform starts one check
 * per server through isWebsiteLive and fills liveServer and downServer; when the scan ends it
 * saves the live list and the scan time, which the last-scan button and getTopCardInfo read back.
 * preference must be assigned in onViewCreated before any sync, scan or top-card call, and both
 * coroutine jobs are cancelled in onDestroyView.
 */
package com.beldeto.lanstreamer

import android.app.AlertDialog
import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.onNavDestinationSelected
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beldeto.lanstreamer.ads.AdManager
import com.beldeto.lanstreamer.databinding.CustomVpnDialogBinding
import com.beldeto.lanstreamer.databinding.FragmentHomeBinding
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.beldeto.lanstreamer.viewmodel.ServerViewModel
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class homeFragment : Fragment() {
    lateinit var binding: FragmentHomeBinding
    /**
     * Decides whether the scan button starts or stops a scan. startScanPerform sets it to true;
     * stopScanPerform or the scan's completion block sets it back to false.
     */
    var isScanning = false
    /**
     * Percentage of servers checked so far, from 0 to 100, computed as count over total.
     */
    var progress = 0
    private val serverViewModel: ServerViewModel by activityViewModels()
    lateinit var preference: ServerPreference
    /**
     * Both jobs run in standalone CoroutineScopes that are not tied to the lifecycle, so they are
     * cancelled by hand. topCardJob is also cancelled before each restart.
     */
    private var scanningJob: Job? = null
    private var topCardJob: Job? = null
    /**
     * Servers the next scan will check. It is filled from the saved sync JSON, or from the asset
     * file when a tap finds it empty. A running scan works on a copy, so refilling this list
     * mid-scan does not change that scan.
     */
    private var serverList: MutableList<ServerModel> = ArrayList()
    /**
     * Results of the current or last scan. Both lists are cleared at each scan start and filled in
     * the order checks finish, not in list order; the result card passes liveServer on.
     */
    val liveServer =  mutableListOf<ServerModel>()
    val downServer =  mutableListOf<ServerModel>()
    /**
     * Main-thread handler that carries only the sync timeout, so syncServer can clear it with
     * removeCallbacksAndMessages(null) without dropping any other post.
     */
    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        binding = FragmentHomeBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Add the MenuProvider to handle the menu items
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Inflate the menu layout here
                menuInflater.inflate(R.menu.home_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when(menuItem.itemId){
                    R.id.item_about -> {
                        val aboutFragment = AboutBottomSheetFragment()
                        aboutFragment.show(requireActivity().supportFragmentManager, aboutFragment.tag)
                        true
                    }
                    R.id.item_favourite ->{
                        val navController = findNavController()
                        // NavController.navigate throws when the action is not reachable from the
                        // current destination, so this check keeps the action from firing anywhere
                        // but home.
                        if(navController.currentDestination?.id == R.id.homeFragment){
                            navController.navigate(R.id.action_homeFragment_to_favouriteServerFragment)
                        }
                        true
                    }
                    R.id.item_sync ->{
                        val currentTimeMillis = System.currentTimeMillis()
                        // 300000 ms is five minutes. A sync older than that runs syncServer; a
                        // newer one shows the sync label for 1.5 s and then reports that the list
                        // is current. For example, a sync made 4 minutes ago gives 240000, which
                        // is not above the limit, so no request is made.
                        if (currentTimeMillis - preference.getLastSyncTime()>300000){
                            syncServer()
                        }else{
                            binding.syncServerTV.visibility = View.VISIBLE
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                showToast("Server is up to date.")
                                binding.syncServerTV.visibility = View.GONE
                            }, 1500)
                        }
                        true
                    }
                    else -> {
                        // Any other item is treated as a navigation destination;
                        // onNavDestinationSelected returns whether navigation to the item's id
                        // succeeded.
                        val navController = findNavController()
                        menuItem.onNavDestinationSelected(navController)
                    }
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        //load banner ad
        AdManager.initializeBannerAds(requireContext(), binding.bannerAd)

        // Must run before getTopCardInfo and getLastSyncServerList, which both read it.
        preference = ServerPreference(requireContext())
        // Automatic sync runs only if a sync has happened before (stored time above 0) and that
        // sync is more than 24*60*60*1000 = 86,400,000 ms, one day, old. A stored time of 0 skips
        // it.
        if (preference.getLastSyncTime()>0L){
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - preference.getLastSyncTime() >  24*60*60*1000){
                syncServer()
            }
        }

        getTopCardInfo()

        // Fills serverList from the saved sync so the first scan tap can start without loading the
        // asset.
        getLastSyncServerList()

        binding.progressBarCircle.progress = 0f
        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml("Found <font color='#1995AD'>0</font> Working Server", Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml("Found <font color='#1995AD'>0</font> Working Server")
        }
        binding.workingServer.text = htmlText


        binding.scanBtn.setOnClickListener {
            // An empty list means neither a saved sync nor an earlier asset load gave any servers.
            // This tap only loads server.json, and the user must tap again to scan. If the asset
            // yields nothing, the list stays empty and every tap repeats the load.
            if (serverList.isEmpty()){
                showToast("Please Wait. Server Downloading...")
                serverList.clear()
                serverList = jsonFileToMutableList(requireContext())
            }else{
                if (!isScanning){
                    // When a VPN is detected, the scan is not started and the dialog is shown
                    // instead; closing the dialog does not start it.
                    if (!isVpnActive(requireContext())){
                        startScanPerform()
                    }else{
                        showVPNDialog()
                    }
                }else{
                    stopScanPerform()
                }
            }
        }

        binding.cardShowServer.setOnClickListener{
            val bundle = Bundle()
            // Copies liveServer into the ArrayList that putParcelableArrayList requires, so
            // ServerModel must be Parcelable. The target screen reads it under the key serverList.
            val arrayList = ArrayList(liveServer)
            bundle.putParcelableArrayList("serverList", arrayList)
            findNavController().navigate(R.id.action_homeFragment_to_serverListFragment, bundle)
        }

        binding.viewLastScanServer.setOnClickListener {
            // Reads the JSON saved by the scan's completion block. In this fragment only non-empty
            // results are saved, so null or empty means no scan has stored a live server.
            val lastServerList = preference.getLastScanServerList()
            if (!lastServerList.isNullOrEmpty()){
                val serverArray = Gson().fromJson(lastServerList, Array<ServerModel>::class.java)
                val list = serverArray.toList()
                val arrayList = ArrayList(list)
                val bundle = Bundle()
                bundle.putParcelableArrayList("serverList", arrayList)
                findNavController().navigate(R.id.action_homeFragment_to_serverListFragment, bundle)
            }else{
                showToast("No server list found")
            }
        }
    }


    /**
     * Refills the existing serverList object in place instead of assigning a new list.
     */
    private fun getLastSyncServerList(){
        val lastSyncServerList = preference.getLastSyncServerList()
        serverList.clear()
        val serverArray = Gson().fromJson(lastSyncServerList, Array<ServerModel>::class.java)
        val list = serverArray.toMutableList()
        serverList.addAll(list)
    }

    /**
     * Observes the view model's server LiveData for viewLifecycleOwner. Each emission saves the
     * servers as JSON with the current time, reloads serverList from that saved copy and clears
     * the pending timeout. If nothing arrives within 3.5 s, the timeout hides the label and
     * reports failure.
     */
    private fun syncServer(){
        binding.syncServerTV.visibility = View.VISIBLE
        serverViewModel.getServerList().observe(viewLifecycleOwner){servers ->
            timeoutHandler.removeCallbacksAndMessages(null)
            val json = Gson().toJson(servers)
            preference.insertLastSyncServerList(json)
            preference.insertLastSyncTime(System.currentTimeMillis())
            // Reloading from the stored JSON keeps serverList equal to what the next launch will
            // read.
            getLastSyncServerList()
            showToast("Sync Successful")
            binding.syncServerTV.visibility = View.GONE
        }
        timeoutHandler.postDelayed({
            showToast("Sync Failed. Please Try again...")
            binding.syncServerTV.visibility = View.GONE
        }, 3500)
    }
    /**
     * Cancels the scan and resets the progress display. With fewer than 10 live servers, for
     * example 9, the result card and type counts are cleared; with 10 or more the card stays and
     * the label reads Scan Canceled. liveServer is not cleared, so the card still passes on what
     * was found before the cancel.
     */
    private fun stopScanPerform(){
        if (liveServer.size < 10){
            binding.cardShowServer.visibility = View.GONE
            binding.progressTvLayout.visibility = View.GONE
            binding.tvScanning.visibility = View.GONE
            binding.ftpCount.text = "0"
            binding.movieCount.text = "0"
            binding.tvCount.text = "0"
            binding.othersCount.text = "0"
        }else{
            binding.tvScanning.text = "Scan Canceled"
            binding.cardShowServer.visibility = View.VISIBLE
            binding.progressTvLayout.visibility = View.VISIBLE
            binding.tvScanning.visibility = View.VISIBLE
        }
        showToast("Scan Canceled")
        // Cancelling the parent also cancels every async check it started. A pending check throws
        // CancellationException when it resumes and stops before touching the counters or views.
        scanningJob?.cancel()
        binding.progressBarCircle.setProgress(0f)
        binding.progressPer.text = "0%"
        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml("Found <font color='#1995AD'>${liveServer.size}</font> Working ${if (liveServer.size <= 1) "Server" else "Servers"}", Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml("Found <font color='#1995AD'>${liveServer.size}</font> Working ${if (liveServer.size <= 1) "Server" else "Servers"}")
        }
        binding.workingServer.text = htmlText
        binding.scanBtn.text = "Start Scanning"
        binding.tvUrl.visibility = View.GONE
        isScanning = false
    }

    /**
     * Clears the results, then checks every server in serverList at once, updating counts and
     * progress as each check returns.
     */
    private fun startScanPerform(){
        isScanning=true
        binding.cardShowServer.visibility = View.GONE
        binding.progressTvLayout.visibility = View.VISIBLE
        binding.tvScanning.visibility = View.VISIBLE
        binding.scanBtn.text = "Stop"
        binding.tvScanning.text = "Scanning..."
        binding.tvUrl.visibility = View.VISIBLE
        liveServer.clear()
        downServer.clear()
        // Local counters captured by the coroutines below; each scan starts them at zero.
        var count = 0
        var liveCount = 0
        var ftpServer = 0
        var tvServer = 0
        var movieServer = 0
        var others = 0
        // Runs on the main thread, so the counters and lists below change on one thread only.
        scanningJob = CoroutineScope(Dispatchers.Main).launch {
            // Snapshot of serverList, so a sync that refills the list mid-scan does not change the
            // total or the servers checked.
            val currentServerList = serverList.toList()
            val totalServers = currentServerList.size
            // One async per server, all started at once; each check's request runs on the IO
            // dispatcher. awaitAll below keeps scanningJob active until every check returns.
            val deferredList = currentServerList.map { server ->
                async {
                    val url = server.url
                    // A null url skips the network check, and the server counts as down.
                    val isLive = url?.let { isWebsiteLive(it) }
                    // count rises for every server, live or not, so it reaches totalServers
                    // exactly once, in the last check to finish.
                    count++
                    if (isLive == true) {
                        liveCount++
                        liveServer.add(server)
                        // A type outside these four, or a null type, still counts as live but adds
                        // to no category.
                        when (server.type) {
                            "TV" -> {
                                tvServer++
                            }
                            "FTP" -> {
                                ftpServer++
                            }
                            "Movie" -> {
                                movieServer++
                            }
                            "Other" -> {
                                others++
                            }
                        }
                        withContext(Dispatchers.Main) {
                            val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // For example, a liveCount of 1 gives "Found 1 Working Server" and
                                // 2 gives "Servers".
                                Html.fromHtml("Found <font color='#1995AD'>${liveCount}</font> Working ${if (liveCount <= 1) "Server" else "Servers"}", Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml("Found <font color='#1995AD'>${liveCount}</font> Working ${if (liveCount <= 1) "Server" else "Servers"}")
                            }
                            binding.ftpCount.text = ftpServer.toString()
                            binding.movieCount.text = movieServer.toString()
                            binding.tvCount.text = tvServer.toString()
                            binding.othersCount.text = others.toString()
                            binding.workingServer.text = htmlText
                        }
                    } else {
                        downServer.add(server)
                    }
                    // For example, with 8 servers, the third check to finish gives 3.0 / 8 * 100 =
                    // 37.5, which is truncated to 37.
                    progress = (count.toDouble() / totalServers * 100).toInt()
                    withContext(Dispatchers.Main) {
                        binding.tvUrl.text = url.toString()
                        binding.progressPer.text = "$progress%"
                        binding.progressBarCircle.progress = progress.toFloat()
                        // Runs once, when the last check finishes. It saves the results, records
                        // the scan time and refreshes the top card.
                        if (count == totalServers) {
                            binding.progressPer.text = "100%"
                            binding.tvScanning.text = "Scan Completed"
                            binding.tvUrl.visibility = View.GONE
                            // Only a non-empty result is saved, so when this scan finds nothing,
                            // the last-scan list keeps the earlier scan's servers.
                            if (liveServer.isNotEmpty()){
                                val json = Gson().toJson(liveServer)
                                preference.insertLastScanServerList(json)
                                binding.cardShowServer.visibility = View.VISIBLE
                                if (isAdded && activity!=null){
                                    AdManager.showInterstitialAd(requireActivity())
                                }
                            }else{
                                binding.cardShowServer.visibility = View.GONE
                                showToast("Unfortunately, no server found -_-")
                                val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml("Found <font color='#1995AD'>0</font> Working Server", Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    Html.fromHtml("Found <font color='#1995AD'>0</font> Working Server")
                                }
                                binding.workingServer.text = htmlText
                            }
                            // The scan time is saved even when no server was live, so the
                            // last-scan text can be newer than the saved last-scan list.
                            preference.insertLastScanTime(System.currentTimeMillis())
                            binding.scanBtn.text = "Start Scanning"
                            isScanning = false
                            // Refreshes the top card so its last-scan text reads the time just
                            // saved.
                            getTopCardInfo()
                        }
                    }
                }
            }
            // Wait for all tasks to complete
            deferredList.awaitAll()
        }
    }

    /**
     * Sends a HEAD request with 2.5 s connect and read timeouts. Only 200, 301 and 302 count as
     * live. Any IOException, including a malformed URL or a timeout, gives false, as does a
     * non-HTTP scheme such as ftp.
     */
    suspend fun isWebsiteLive(urlString: String): Boolean {
        return try {
            // The URL constructor throws MalformedURLException, an IOException, for text it cannot
            // parse, such as a string without a scheme.
            val url = URL(urlString)
            // Only sets up the request; nothing is sent until responseCode is read.
            val connection = withContext(Dispatchers.IO) {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 2500
                connection.readTimeout = 2500
                connection
            }
            // Reading responseCode performs the request.
            val responseCode = withContext(Dispatchers.IO) { connection.responseCode }
            // Define a list of valid response codes
            val validResponseCodes = listOf(200, 302, 301)
            // Check if the response code is in the list
            responseCode in validResponseCodes
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: ClassCastException) {
            // The scheme's connection is not an HttpURLConnection.
            false
        }
    }

    /**
     * On API 23 and up it checks whether the active network's capabilities include the VPN
     * transport, and a null network or null capabilities gives false. Older versions compare the
     * deprecated active NetworkInfo type with TYPE_VPN.
     */
    private fun isVpnActive(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } else {
            // For devices below API level 23
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_VPN
        }
    }

    /**
     * requireActivity throws when the fragment is not attached. This guard drops messages from
     * late callbacks, such as the sync timeout or a finished scan, once the fragment is detached.
     */
    fun showToast(msg:String){
        if (isAdded && activity != null){
            Toast.makeText(requireActivity(),msg,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * setCancelable(false) also blocks the back key, so the OK button is the only way to close the
     * dialog.
     */
    private fun showVPNDialog(){
        val bindingDialog = CustomVpnDialogBinding.inflate(layoutInflater)
        val alertDialog = AlertDialog.Builder(requireActivity())
            .setView(bindingDialog.root) // Set the custom view
            .setCancelable(false) // Prevent dismiss when clicking outside
            .create()
        bindingDialog.okBtn.setOnClickListener{
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Reads assets/server.json as text and parses it into ServerModel objects. The TypeToken
     * carries the generic element type that Gson would otherwise not know. An empty result leaves
     * the scan button in its loading branch.
     */
    fun jsonFileToMutableList(context: Context): MutableList<ServerModel> {
        val assetManager: AssetManager = context.assets
        return try {
            // Open the assets file
            val inputStream: InputStream = assetManager.open("server.json")
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            // use closes the reader, and the asset stream under it, even when reading throws.
            val jsonString = bufferedReader.use { it.readText() }
            // Parse JSON into MutableList<ServerModel>
            val gson = Gson()
            val listType = object : TypeToken<MutableList<ServerModel>>() {}.type
            gson.fromJson<MutableList<ServerModel>>(jsonString, listType)
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf() // Return an empty mutable list if any exception occurs
        }
    }


    /**
     * Runs the two network checks on IO in topCardJob, cancelling any earlier job so two refreshes
     * do not race to write the same views. VPN state and last-scan text are set right away on the
     * calling thread, which is the main thread at both call sites.
     */
    fun getTopCardInfo() {
        topCardJob?.cancel()
        topCardJob = CoroutineScope(Dispatchers.IO).launch {
            val isBDIX = isBDIXConnected()
            val ipAddress = getIpAddress(requireContext())
            withContext(Dispatchers.Main){
                binding.bdixConnected.text = if (isBDIX) "Yes" else "No"
                binding.ipAddress.text = ipAddress ?: "No Info Found"
            }
        }
        binding.vpnActive.text = if (isVpnActive(requireContext())) "Yes" else "No"
        // A stored time of 0 makes getLastTimeDifference return null, which shows as Not Yet.
        binding.lastScan.text = getLastTimeDifference(preference.getLastScanTime())?: "Not Yet"
    }


    /**
     * Turns a saved millisecond time into relative text and also shows the last-scan button only
     * when a time is stored. The thresholds are 1 second, 2, 50 and 90 minutes, then 24 and 48
     * hours. For example, 3 hours = 10,800,000 ms is past 5,400,000 and under 86,400,000, so it
     * gives "3 hours ago"; 10 minutes gives "10 minutes ago". A future time makes the difference
     * negative, which gives "Just now".
     */
    private fun getLastTimeDifference(timeStamp:Long):String?{
        if(timeStamp == 0L) {
            binding.viewLastScanServer.visibility = View.GONE
            return null
        }else{
            binding.viewLastScanServer.visibility = View.VISIBLE
        }
        val currentTime = System.currentTimeMillis()
        val timeDifference =currentTime - timeStamp
        // Define time thresholds
        val oneSecondAgo = 1000L
        val oneMinuteAgo = 60000L * 2
        val halfHourAgo = 60000L * 50
        val onehourAgo = 60000L * 90
        val oneDayAgo = 60000L * 60 * 24
        val moreThanADayAgo = 60000L * 60 * 24 * 2
        return when {
            timeDifference < oneSecondAgo -> "Just now"
            timeDifference < oneMinuteAgo -> "1 minute ago"
            timeDifference < halfHourAgo -> {
                val minutes = timeDifference / (1000 * 60)
                "$minutes minutes ago"
            }
            timeDifference < onehourAgo -> "1 hour ago"
            timeDifference < oneDayAgo -> {
                val hours = timeDifference / (1000 * 60 * 60)
                "$hours hours ago"
            }
            timeDifference < moreThanADayAgo -> "Yesterday"
            else -> {
                // Format as day, full month name and year
                val formatter = SimpleDateFormat("dd MMMM, yyyy", Locale.US)
                formatter.format(Date(timeStamp))
            }
        }
    }

    private suspend fun getIpAddress(context: Context): String? {
        return withContext(Dispatchers.IO) {
            try {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val ipInt = wifiManager.connectionInfo.ipAddress
                val ipAddress = String.format(
                    Locale.US,
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    (ipInt shr 8) and 0xff,
                    (ipInt shr 16) and 0xff,
                    (ipInt shr 24) and 0xff
                )
                ipAddress
            } catch (e: Exception) {
                null
            }
        }
    }


    /**
     * Runs the system ping once (-c 1) against the host in the lanstreamer.pingHost system
     * property, or the default when that property is unset. waitFor blocks the IO thread until
     * ping exits. Any exception, such as a missing ping binary, gives false.
     */
    private suspend fun isBDIXConnected(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Ping a publicly accessible server; the lanstreamer.pingHost property points runs elsewhere
                val processBuilder = ProcessBuilder("ping", "-c", "1", System.getProperty("lanstreamer.pingHost", "9.9.9.9"))
                val process = processBuilder.start()
                // If the ping command returns 0, it means the host is reachable
                process.waitFor() == 0
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * Pauses the banner ad before the fragment's own pause work.
     */
    override fun onPause() {
        AdManager.bannerAdPause()
        super.onPause()
    }

    /**
     * Every resume, including the first one and each return from another screen, asks AdManager to
     * show an interstitial, then resumes the banner.
     */
    override fun onResume() {
        if (isAdded && activity!=null){
            AdManager.showInterstitialAd(requireActivity())
        }
        AdManager.bannerAdResume()
        super.onResume()
    }

    /**
     * Both jobs live in scopes not tied to the fragment, so cancelling them here keeps them from
     * writing to binding after the view is gone. The banner is released along with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        topCardJob?.cancel()
        scanningJob?.cancel()
        AdManager.bannerAdDestroy()
    }
}
