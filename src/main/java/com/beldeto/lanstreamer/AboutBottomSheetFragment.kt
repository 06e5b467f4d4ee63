/*
 * Shows an about sheet with the app's version, links to social profiles and the store, and a form
 * for contributing a new server. On creation, the view loads the last synced server list from
 * ServerPreference, which stores it as JSON, and keeps it so that the form can reject duplicate
 * URLs. A valid form builds a ServerModel and passes it to the activity-scoped ServerViewModel.
 * The sheet shows or hides the form's progress indicator and controls based on the text message
 * returned in the callback. The banner ad is tied to the fragment's pause, resume and destroy
 * callbacks.
 */
package com.beldeto.lanstreamer

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.beldeto.lanstreamer.ads.AdManager
import com.beldeto.lanstreamer.databinding.AboutBottomSheetBinding
import com.beldeto.lanstreamer.databinding.AddServerDialogBinding
import com.beldeto.lanstreamer.model.ServerModel
import com.beldeto.lanstreamer.prefs.ServerPreference
import com.beldeto.lanstreamer.viewmodel.ServerViewModel

class AboutBottomSheetFragment : BottomSheetDialogFragment() {
    // ViewModel instance to manage server-related data
    private val serverViewModel: ServerViewModel by activityViewModels()
    /**
     * Assigned in onCreateView, so reading it before the view exists throws.
     */
    lateinit var binding: AboutBottomSheetBinding
    /**
     * Holds the servers decoded in onViewCreated and serves only as the duplicate check in the add
     * dialog; nothing here adds a newly submitted server to it.
     */
    private var serverList = mutableListOf<ServerModel>()
    private lateinit var preference: ServerPreference
    // Inflating the layout and setting up the binding
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Applies the same style that getTheme returns, so the frameless bottom-sheet look comes
        // from both places.
        setStyle(STYLE_NO_FRAME, R.style.BottomSheetDialogStyle)
        binding = AboutBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    // Set up UI components and event listeners once the view is created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set rounded background and initialize ads
        binding.root.setBackgroundResource(R.drawable.rounded_dialog)
        AdManager.initializeBannerAds(requireContext(), binding.bannerAd)

        // Initialize preferences and load the server list from preferences
        preference = ServerPreference(requireContext())
        val lastSyncServerData = preference.getLastSyncServerList()
        serverList.clear()
        val gson = Gson()
        // Gson maps the stored JSON array into an Array<ServerModel>, and serverList is then
        // pointed at a fresh mutable copy, so the list cleared above is replaced rather than
        // refilled.
        val tempServerList = gson.fromJson(lastSyncServerData, Array<ServerModel>::class.java)
        serverList = tempServerList.toMutableList()
        // Retrieve version name of the app
        val packageName = requireContext().packageName
        // If the package lookup fails, the error is only logged and the version text keeps
        // whatever the layout sets.
        try {
            val packageManager: PackageManager = requireContext().packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            val version = packageInfo.versionName
            // Display version name in the UI
            binding.versionName.text = "v${version}"
        } catch (e: Exception) {
            Log.e("nDebug", "Error getting package info: $e")
        }
        // Open Facebook, Telegram, and other social media profiles when clicked
        binding.facebook.setOnClickListener {
            // Each link card fires a plain ACTION_VIEW with a fixed web URI; unlike the rating
            // card, these calls have no fallback if no app can open the link.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.facebook.com/example.developer/")
            startActivity(intent)
        }
        binding.telegram.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://t.me/example_developer")
            startActivity(intent)
        }
        binding.github.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://github.com/example-developer")
            startActivity(intent)
        }
        binding.linkedin.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.linkedin.com/in/example-developer/")
            startActivity(intent)
        }
        binding.youtube.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
            startActivity(intent)
        }
        binding.cardSupport.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://t.me/+EXAMPLE_INVITE")
            startActivity(intent)
        }
        // Open Google Play Store to rate the app
        binding.cardRating.setOnClickListener {
            // Tries the market: scheme first so a store app opens directly; the catch below
            // retries with the web URL when no activity handles market: links.
            val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)

            // NO_HISTORY drops the store screen once the user leaves it, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as its own task instead of stacking it on this app's task.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().packageName)
                    )
                )
            }
        }
        // Show a dialog to contribute a new server
        binding.cardContribute.setOnClickListener {
            addServerDialog()
        }
        // Open Google Play Store to view other apps by the developer
        binding.cardMoreApp.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")
            startActivity(intent)
        }
    }

    // Display dialog to add a new server
    private fun addServerDialog() {
        val dialogBinding = AddServerDialogBinding.inflate(layoutInflater)
        val customDialog = AlertDialog.Builder(requireActivity())
            .setView(dialogBinding.root).setCancelable(false)

        // Only a dropdown item click sets this, so text typed into the field without picking an
        // item still counts as no type selected.
        var selectedServerType = ""
        val items = listOf("FTP", "Movie", "TV", "Other")
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_dropdown_item_1line, items)
        dialogBinding.serverType.setAdapter(adapter)
        dialogBinding.serverType.setOnItemClickListener { parent, view, position, id ->
            selectedServerType = parent.getItemAtPosition(position).toString()
        }
        val alertDialog = customDialog.create()
        dialogBinding.addBtn.setOnClickListener {
            // Disabling at once blocks double taps while validating and saving; each path that
            // stops without dismissing turns the button back on.
            dialogBinding.addBtn.isEnabled = false
            val name = dialogBinding.nameEt.text?.toString()?.trim()
            var serverUrl = dialogBinding.urlEt.text?.toString()?.trim()
            // Validate input fields
            if (name.isNullOrEmpty() || serverUrl.isNullOrEmpty() || selectedServerType.isEmpty()) {
                Toast.makeText(requireActivity(), "Field can't be empty", Toast.LENGTH_SHORT).show()
                dialogBinding.addBtn.isEnabled = true
                return@setOnClickListener
            }
            // Add a scheme and trailing slash when no scheme was given
            if (!serverUrl.contains("http://") && !serverUrl.contains("https://")) {
                serverUrl = "http://$serverUrl"
                if (!serverUrl.endsWith("/")) {
                    serverUrl = "$serverUrl/"
                }
            }
            // Check if server URL already exists
            if (serverList.any { serverModel -> serverModel.url == serverUrl }) {
                Toast.makeText(requireContext(), "Server already exists", Toast.LENGTH_SHORT).show()
                dialogBinding.addBtn.isEnabled = true
                return@setOnClickListener
            }
            dialogBinding.addBtn.isEnabled = false
            dialogBinding.progressIndicator.visibility = View.VISIBLE
            // Passes a null first argument, the trimmed name, the normalized URL, the chosen type,
            // false and the current epoch milliseconds as the timestamp.
            val serverModel = ServerModel(null, name, serverUrl, selectedServerType, false, System.currentTimeMillis())
            try {
                // Only the exact message "Success" closes the dialog; any other message re-enables
                // the button for a retry. The catch only covers exceptions raised while calling
                // addServer, not failures reported through the callback.
                serverViewModel.addServer(serverModel){msg ->
                    dialogBinding.progressIndicator.visibility = View.GONE
                    if (msg == "Success"){
                        alertDialog.dismiss()
                        Toast.makeText(
                            requireContext(),
                            "Server has been successfully listed.",
                            Toast.LENGTH_LONG
                        ).show()
                    }else{
                        dialogBinding.addBtn.isEnabled = true
                        Toast.makeText(
                            requireContext(),
                            "Could not saved. Check Your Internet Connection",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                dialogBinding.progressIndicator.visibility = View.GONE
                dialogBinding.addBtn.isEnabled = true
                Toast.makeText(
                    requireContext(),
                    "Something went wrong. Please try again",
                    Toast.LENGTH_LONG
                ).show()
            }

        }
        // Close the dialog if the close button is clicked
        dialogBinding.close.setOnClickListener {
            // With setCancelable(false), back presses and outside taps don't close the form, so
            // this button is the way out without saving.
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Supplies the style the dialog window is built with.
     */
    override fun getTheme() = R.style.BottomSheetDialogStyle
    override fun onPause() {
        // The banner is paused before the fragment finishes pausing and resumed after it has
        // resumed.
        AdManager.bannerAdPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AdManager.bannerAdResume()
    }

    override fun onDestroy() {
        // The banner is released before the fragment itself is torn down.
        AdManager.bannerAdDestroy()
        super.onDestroy()
    }
}
