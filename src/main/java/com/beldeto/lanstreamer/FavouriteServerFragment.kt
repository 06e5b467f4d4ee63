/*
 * Shows the user's favourite servers from the shared ServerData.favouriteServerList in a
 * RecyclerView, filtered by the selected chip label, with duplicates removed and sorted by name.
 * Every redraw goes through serverType, which picks the matching subset, and then fetchServer,
 * which switches between the list and the empty-state views. Unfavouriting an item removes it from
 * the shared list, redraws with the current filter and saves the whole list as JSON through
 * ServerPreference. Banner and interstitial ads follow the fragment's pause, resume and
 * view-destroy callbacks.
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
import com.beldeto.lanstreamer.databinding.FragmentFavouriteServerBinding
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.beldeto.lanstreamer.utils.ServerData

class FavouriteServerFragment : Fragment() {

    private lateinit var binding: FragmentFavouriteServerBinding
    /**
     * Label of the checked chip, "All" by default; kept here so a redraw after a removal keeps the
     * same filter.
     */
    private var FILTER_TAG="All"
    private lateinit var adapter: ServerAdapter

    private lateinit var preference:ServerPreference

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding= FragmentFavouriteServerBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preference=ServerPreference(requireContext())

        AdManager.initializeBannerAds(
            requireContext(),
            binding.bannerAd
        )

        // The lambda receives an item's binding, the item and its position, and sets up that row's
        // buttons.
        adapter= ServerAdapter { itemBinding, item, position ->

            if (item.url?.endsWith(".m3u8") == true){
                itemBinding.visit.visibility=View.GONE
                itemBinding.playNow.visibility=View.VISIBLE
            }else{
                itemBinding.playNow.visibility=View.GONE
                itemBinding.visit.visibility=View.VISIBLE
            }

            itemBinding.visit.setOnClickListener {
                navigateToWebViewPage(item)
            }
            itemBinding.playNow.setOnClickListener {
                navigateToWebViewPage(item)
            }

            //FavouriteButton
            itemBinding.favourite.setImageResource(R.drawable.love_fill)

            //Copy button
            itemBinding.copy.setOnClickListener {

                activity?.runOnUiThread {
                    val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", item.url)
                    clipboard.setPrimaryClip(clip)
                }

                Toast.makeText(
                    requireActivity(),
                    "URL copied to clipboard",
                    Toast.LENGTH_SHORT
                ).show()
            }

            itemBinding.favourite.setOnClickListener {

                activity?.runOnUiThread {
                    // Order matters: the shared list is changed first, then serverType resubmits
                    // the filtered subset, so the removed item leaves the screen even under a type
                    // filter.
                    ServerData.favouriteServerList.remove(item)
                    adapter.notifyItemChanged(position)
                    serverType(FILTER_TAG)

                    Log.d("Sever", "favourite: ${ServerData.favouriteServerList}")
                    Toast.makeText(requireActivity(), "Server removed from favourite", Toast.LENGTH_SHORT).show()

                    val gson = Gson()
                    // The full list is serialised, not the filtered subset, so the saved copy
                    // matches the in-memory list.
                    val json = gson.toJson(ServerData.favouriteServerList)
                    preference.insertFavouriteServerList(json)
                }

            }

        }

        binding.serverRV.apply {
            layoutManager=LinearLayoutManager(requireActivity(),RecyclerView.VERTICAL,false)
            setHasFixedSize(true)
            adapter=this@FavouriteServerFragment.adapter
        }

        serverType(FILTER_TAG)

        binding.chipGroup.setOnCheckedChangeListener { group, checkedId ->
            val chip = group.findViewById<Chip>(checkedId)
            // The chip is null when no chip is checked, and the filter then falls back to "All".
            if (chip != null) {
                FILTER_TAG=chip.text.toString()
                serverType(FILTER_TAG)
            }else{
                FILTER_TAG="All"
                serverType(FILTER_TAG)
            }
        }

        binding.cardCopyAllServer.setOnClickListener {

            activity?.runOnUiThread {

                // One line per favourite, for example two items give "Movie --> url1\nTV -->
                // url2"; an empty list gives an empty string before the appended footer.
                val sb = ServerData.favouriteServerList.joinToString("\n") {
                    "${it.type} --> ${it.url}"
                }

                Log.d("nDebug", "List: $sb")


                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", "$sb\n\nPowered by LAN Streamer\n\nFind App On Playstore: https://play.google.com/store/apps/details?id=com.example.lanstreamer")
                clipboard.setPrimaryClip(clip)

                Toast.makeText(requireActivity(), "All URL copied to clipboard", Toast.LENGTH_SHORT).show()

            }

        }

    }

    private fun serverType(type: String) {
        // Labels must match exactly; any other label leaves the list on screen unchanged.
        when (type) {
            "All" -> {
                fetchServer(ServerData.favouriteServerList)
            }
            "Movie" -> {
                fetchServer(ServerData.favouriteServerList.filter { it.type == "Movie" })
            }
            "FTP" -> {
                fetchServer(ServerData.favouriteServerList.filter { it.type == "FTP" })
            }
            "TV" -> {
                fetchServer(ServerData.favouriteServerList.filter { it.type == "TV" })
            }
            "Other" -> {
                fetchServer(ServerData.favouriteServerList.filter { it.type == "Other" })
            }
        }
    }

    private fun fetchServer(list: List<ServerModel>) {

        // An empty subset hides the list and the copy-all card and shows the no-server image and
        // text. The progress bar is hidden in both branches.
        if (list.isEmpty()) {
            binding.serverRV.visibility=View.GONE
            binding.progressBar.visibility=View.GONE
            binding.cardCopyAllServer.visibility=View.GONE
            binding.noServerImg.visibility=View.VISIBLE
            binding.noServerTV.visibility=View.VISIBLE
        } else {
            // distinct drops entries that compare equal before sorting, so [B, A, B] becomes [A,
            // B].
            val newList = list.distinct().sortedBy { it.name }
            binding.serverRV.visibility=View.VISIBLE
            binding.cardCopyAllServer.visibility=View.VISIBLE
            binding.progressBar.visibility=View.GONE
            binding.noServerImg.visibility=View.GONE
            binding.noServerTV.visibility=View.GONE

            adapter.submitList(newList)
        }

    }

    private fun navigateToWebViewPage(item: ServerModel) {

        // ACTION_VIEW lets the system choose an app for the URL.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(item.url)
        startActivity(intent)

    }

    override fun onPause() {
        // The banner is paused before the fragment's own pause handling runs.
        AdManager.bannerAdPause()
        super.onPause()
    }

    override fun onResume() {

        // The interstitial is requested on every resume, but only while the fragment is attached
        // to an activity.
        if (isAdded && activity != null){
            AdManager.showInterstitialAd(requireActivity())
        }

        AdManager.bannerAdResume()
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner is destroyed together with the view it was created for in onViewCreated.
        AdManager.bannerAdDestroy()
    }

}
