/*
 * Shows a list of servers passed in through the fragment arguments and lets the user filter it by
 * type, open a URL in another app, copy one or all URLs, and mark favourites. onViewCreated copies
 * the "serverList" argument into liveServerList and builds an adapter whose callback wires up each
 * row. serverType filters that list and hands the result to fetchServer, which shows either the
 * rows or an empty state. Favourites live in the shared ServerData.favouriteServerList and are
 * saved as JSON through ServerPreference on every toggle. Banner ad calls follow the fragment's
 * pause, resume and view-destroy steps, and interstitial calls are made on resume and on scrolling
 * to the end of the list.
 */
package com.beldeto.lanstreamer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.gson.Gson
import com.beldeto.lanstreamer.adapter.ServerAdapter
import com.beldeto.lanstreamer.ads.AdManager
import com.beldeto.lanstreamer.databinding.FragmentServerListBinding
import com.beldeto.lanstreamer.databinding.ServerItemBinding
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.beldeto.lanstreamer.utils.ServerData

class ServerListFragment : Fragment() {
    private lateinit var binding: FragmentServerListBinding
    private lateinit var adapter: ServerAdapter
    private lateinit var preference: ServerPreference
    /**
     * Holds the full, unfiltered set of servers. Every filter reads from it, and "copy all" copies
     * all of it, whatever chip is selected.
     */
    private val liveServerList: MutableList<ServerModel> = mutableListOf()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentServerListBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before any favourite click, because updatePreference uses this lateinit
        // field.
        preference = ServerPreference(requireContext())
        AdManager.initializeBannerAds(
            requireContext(),
            binding.bannerAd
        )
        // The fragment object can outlive its view, so onViewCreated may run again. Clearing first
        // stops the argument list from being appended twice.
        liveServerList.clear()
        // With no "serverList" argument the list stays empty, and fetchServer shows the no-server
        // views.
        arguments?.getParcelableArrayList<ServerModel>("serverList")?.let {
            liveServerList.addAll(it)
        }
        adapter = ServerAdapter { serverItemBinding: ServerItemBinding, server, position ->
            if (server.url?.endsWith(".m3u8") == true) {
                serverItemBinding.visit.visibility = View.GONE
                serverItemBinding.playNow.visibility = View.VISIBLE
            } else {
                serverItemBinding.playNow.visibility = View.GONE
                serverItemBinding.visit.visibility = View.VISIBLE
            }
            serverItemBinding.visit.setOnClickListener {
                navigateToWebViewPage(server)
            }

            // The icon is set in both branches so a recycled row does not keep the previous
            // server's heart. The contains check relies on ServerModel equality.
            if (ServerData.favouriteServerList.contains(server)){
                serverItemBinding.favourite.setImageResource(R.drawable.love_fill)
            }else{
                serverItemBinding.favourite.setImageResource(R.drawable.love_unfill)
            }
            serverItemBinding.copy.setOnClickListener {
                activity?.runOnUiThread {
                    val systemService =
                        requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    systemService.setPrimaryClip(
                        ClipData.newPlainText(
                            "text", server.url
                        )
                    )
                }
                Toast.makeText(
                    requireActivity(), "URL copied to clipboard", Toast.LENGTH_SHORT
                ).show()
            }
            serverItemBinding.favourite.setOnClickListener {
                activity?.runOnUiThread {
                    // Reads membership again at click time, since the shared list may have changed
                    // after the row was bound. It then flips the icon and the list together and
                    // saves the whole list.
                    if (ServerData.favouriteServerList.contains(server)){
                        serverItemBinding.favourite.setImageResource(R.drawable.love_unfill)
                        ServerData.favouriteServerList.remove(server)
                        Toast.makeText(
                            requireActivity(), "Server removed from favourite", Toast.LENGTH_SHORT
                        ).show()
                       updatePreference()
                    }else{
                        serverItemBinding.favourite.setImageResource(R.drawable.love_fill)
                        ServerData.favouriteServerList.add(server)
                        Toast.makeText(
                            requireActivity(), "Server added to favourite", Toast.LENGTH_SHORT
                        ).show()
                        updatePreference()
                    }
                }
            }
            serverItemBinding.playNow.setOnClickListener {
                navigateToWebViewPage(server)
            }
        }
        // Inside apply, a bare adapter would mean the RecyclerView property, so the fragment's
        // field is qualified.
        binding.serverRV.apply {
            layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = this@ServerListFragment.adapter
        }
        // Must come after the adapter is attached, because fetchServer calls adapter.submitList.
        serverType("All")
        // A local captured by the listener, used to stop repeated interstitial calls while scroll
        // events keep arriving at the end of the list.
        var isLoading = false
        binding.serverRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = recyclerView.layoutManager?.itemCount ?: 0
                val lastVisibleItemPosition = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0

                // Fires when the last visible position equals the last index. For example, with 10
                // items it fires when position 9 is visible. A layout manager that is not linear
                // falls back to position 0.
                if (lastVisibleItemPosition == totalItemCount - 1 && !isLoading) {
                    // Set before the ad call and cleared 1000 ms later, so at most one call is
                    // made per second.
                    isLoading = true
                    if (isAdded && activity != null) {
                        AdManager.showInterstitialAd(
                            requireActivity()
                        )
                    }

                    // Reset loading flag after a delay
                    recyclerView.postDelayed({ isLoading = false }, 1000)
                }
            }
        })
        binding.chipGroup.setOnCheckedChangeListener { group, checkedId ->
            val chip: Chip? = group.findViewById(checkedId)
            if (chip != null)
                serverType(chip.text.toString())
            else
                serverType("All")
        }
        binding.cardCopyAllServer.setOnClickListener {
            activity?.runOnUiThread {
                val listString = liveServerList.joinToString(separator = "\n") { "${it.type} --> ${it.url}" }
                Log.d("nDebug","List: $listString")
                val systemService =
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                systemService.setPrimaryClip(
                    ClipData.newPlainText(
                        "text", "$listString\n\nPowered by LAN Streamer\n\nFind App On Playstore: https://play.google.com/store/apps/details?id=com.example.lanstreamer"
                    )
                )
                Toast.makeText(
                    requireActivity(), "All URL copied to clipboard", Toast.LENGTH_SHORT
                ).show()
            }
        }

    }
    /**
     * Serializes the entire shared favourites list and overwrites the stored value, so the saved
     * copy always mirrors memory after a toggle.
     */
    private fun updatePreference() {
        val tempList = Gson().toJson(ServerData.favouriteServerList)
        preference.insertFavouriteServerList(tempList)
    }

    /**
     * Matching is exact and case-sensitive. A label outside these five strings matches no branch
     * and leaves the current list on screen.
     */
    private fun serverType(type: String) {
        when (type) {
            "All" -> {
                fetchServer(liveServerList)
            }
            "Movie" -> {
                val list = liveServerList.filter {
                    it.type == "Movie"
                }
                fetchServer(list)
            }
            "FTP" -> {
                val list = liveServerList.filter {
                    it.type == "FTP"
                }
                fetchServer(list)
            }
            "TV" -> {
                val list = liveServerList.filter {
                    it.type == "TV"
                }
                fetchServer(list)
            }
            "Other" -> {
                val list = liveServerList.filter {
                    it.type == "Other"
                }
                fetchServer(list)
            }
        }
    }
    /**
     * Hides the progress bar in both branches. The copy-all card only appears when there is
     * something to copy.
     */
    private fun fetchServer(list: List<ServerModel>) {
        if (list.isEmpty()){
            binding.progressBar.visibility = View.GONE
            binding.cardCopyAllServer.visibility = View.GONE
            adapter.submitList(listOf())
            binding.noServerImg.visibility = View.VISIBLE
            binding.noServerTV.visibility = View.VISIBLE
        }else{
            binding.noServerImg.visibility = View.GONE
            binding.noServerTV.visibility = View.GONE
            binding.progressBar.visibility = View.GONE
            binding.cardCopyAllServer.visibility = View.VISIBLE
            // distinct drops servers that compare equal, and sortedBy orders the rest by name.
            // Because the sort is stable, equal names keep their filtered order.
            adapter.submitList(list.distinct().sortedBy {
                it.name
            })
        }

    }
    // Open the server URL in an external app
    private fun navigateToWebViewPage(server: ServerModel) {
        val url = server.url
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        // A null result means no installed app can handle the URI, so a toast is shown instead of
        // calling startActivity.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), "No browser app is installed", Toast.LENGTH_SHORT)
                .show()
        }
    }
    override fun onPause() {
        // The banner pause call runs before the fragment's own pause handling.
        AdManager.bannerAdPause()
        super.onPause()
    }

    override fun onResume() {
        if (isAdded && activity != null) {
            // This runs on every resume, including the first one right after the view is created.
            AdManager.showInterstitialAd(
                requireActivity()
            )
        }
        AdManager.bannerAdResume()
        super.onResume()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The banner destroy call runs after super, once the view is torn down. It comes before
        // any later onViewCreated sets up banner ads again.
        AdManager.bannerAdDestroy()
    }
}
