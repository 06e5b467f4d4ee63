/*
 * Gives each layout a typed holder. The constructor takes the inflated root and looks up every
 * view by id once, and the companion is a BindingInflater that pairs the layout resource with that
 * constructor. A caller writes XxxBinding.inflate(...), which inflates, optionally attaches, then
 * hands the root to the constructor. Each field is non-null, so a layout missing one of the ids
 * fails when the binding is built. ServerItemBinding alone holds state: assigning server writes
 * the row's texts and icon.
 */
package com.beldeto.lanstreamer.databinding

// The view bindings that the Android build generates from the layouts, written by hand since no
// data-binding generator runs in this build: root, one field per view id the code uses, inflate().

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldeto.lanstreamer.R
import com.beldeto.lanstreamer.adapter.setIconType
import com.beldeto.lanstreamer.model.ServerModel
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/**
 * layout is the layout resource id; bind wraps the inflated root, and every companion here passes
 * the binding's constructor reference.
 */
abstract class BindingInflater<B>(private val layout: Int, private val bind: (View) -> B) {
    /**
     * With no parent, the root's layout attributes are not resolved against any parent, and
     * nothing is attached.
     */
    fun inflate(inflater: LayoutInflater): B = inflate(inflater, null, false)

    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): B {
        // Always inflates unattached, because inflating with attach true would return the parent
        // rather than the layout's root; the parent still supplies layout params.
        val root = inflater.inflate(layout, parent, false)
        // With a null parent, attachToParent attaches nothing and the root stays detached.
        if (attachToParent) parent?.addView(root)
        return bind(root)
    }
}

class ActivitySplashScreenBinding(val root: View) {
    val middleText: TextView = root.findViewById(R.id.middleText)

    /**
     * Because the companion is the inflater, ActivitySplashScreenBinding.inflate(layoutInflater)
     * reads like a generated binding's static call.
     */
    companion object : BindingInflater<ActivitySplashScreenBinding>(R.layout.activity_splash_screen, ::ActivitySplashScreenBinding)
}

/**
 * All nineteen fields are looked up eagerly, so fragment_home must contain every one of these ids.
 */
class FragmentHomeBinding(val root: View) {
    val bannerAd: AdView = root.findViewById(R.id.bannerAd)
    val syncServerTV: TextView = root.findViewById(R.id.syncServerTV)
    val progressBarCircle: CircularProgressBar = root.findViewById(R.id.progressBarCircle)
    val workingServer: TextView = root.findViewById(R.id.workingServer)
    val scanBtn: Button = root.findViewById(R.id.scanBtn)
    val cardShowServer: MaterialCardView = root.findViewById(R.id.cardShowServer)
    val viewLastScanServer: Button = root.findViewById(R.id.viewLastScanServer)
    val progressTvLayout: LinearLayout = root.findViewById(R.id.progressTvLayout)
    val tvScanning: TextView = root.findViewById(R.id.tvScanning)
    val ftpCount: TextView = root.findViewById(R.id.ftpCount)
    val movieCount: TextView = root.findViewById(R.id.movieCount)
    val tvCount: TextView = root.findViewById(R.id.tvCount)
    val othersCount: TextView = root.findViewById(R.id.othersCount)
    val progressPer: TextView = root.findViewById(R.id.progressPer)
    val tvUrl: TextView = root.findViewById(R.id.tvUrl)
    val bdixConnected: TextView = root.findViewById(R.id.bdixConnected)
    val ipAddress: TextView = root.findViewById(R.id.ipAddress)
    val vpnActive: TextView = root.findViewById(R.id.vpnActive)
    val lastScan: TextView = root.findViewById(R.id.lastScan)

    companion object : BindingInflater<FragmentHomeBinding>(R.layout.fragment_home, ::FragmentHomeBinding)
}

/** fragment_server_list and fragment_favourite_server hold the same views. */
open class ServerListViews(val root: View) {
    val bannerAd: AdView = root.findViewById(R.id.bannerAd)
    val serverRV: RecyclerView = root.findViewById(R.id.serverRV)
    val chipGroup: ChipGroup = root.findViewById(R.id.chipGroup)
    val cardCopyAllServer: MaterialCardView = root.findViewById(R.id.cardCopyAllServer)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val noServerImg: ImageView = root.findViewById(R.id.noServerImg)
    val noServerTV: TextView = root.findViewById(R.id.noServerTV)
}

/**
 * Adds only the companion; every field comes from ServerListViews.
 */
class FragmentServerListBinding(root: View) : ServerListViews(root) {
    companion object : BindingInflater<FragmentServerListBinding>(R.layout.fragment_server_list, ::FragmentServerListBinding)
}

class FragmentFavouriteServerBinding(root: View) : ServerListViews(root) {
    companion object : BindingInflater<FragmentFavouriteServerBinding>(R.layout.fragment_favourite_server, ::FragmentFavouriteServerBinding)
}

/**
 * One server row. The buttons and favourite are exposed for the row's holder to wire, while name,
 * url and typeIcon are filled by the server setter.
 */
class ServerItemBinding(val root: View) {
    val typeIcon: ImageView = root.findViewById(R.id.typeIcon)
    val name: TextView = root.findViewById(R.id.name)
    val url: TextView = root.findViewById(R.id.url)
    val favourite: ImageView = root.findViewById(R.id.favourite)
    val copy: Button = root.findViewById(R.id.copy)
    val visit: Button = root.findViewById(R.id.visit)
    val playNow: Button = root.findViewById(R.id.playNow)

    /** The layout's variable: setting it applies the row's bindings. */
    var server: ServerModel? = null
        set(value) {
            // A null server clears the name and url texts.
            field = value
            name.text = value?.name
            url.text = value?.url
            // A missing server or type falls back to an empty string, so setIconType always gets a
            // non-null value.
            setIconType(typeIcon, value?.type ?: "")
        }

    companion object : BindingInflater<ServerItemBinding>(R.layout.server_item, ::ServerItemBinding)
}

/**
 * ServerListTest expects adsLayout to turn GONE when no native ad loads.
 */
class NativeAdsItemBinding(val root: View) {
    val adsLayout: LinearLayout = root.findViewById(R.id.adsLayout)
    val myTemplate: TemplateView = root.findViewById(R.id.myTemplate)

    companion object : BindingInflater<NativeAdsItemBinding>(R.layout.native_ads_item, ::NativeAdsItemBinding)
}

class AboutBottomSheetBinding(val root: View) {
    val bannerAd: AdView = root.findViewById(R.id.bannerAd)
    val versionName: TextView = root.findViewById(R.id.versionName)
    val facebook: Button = root.findViewById(R.id.facebook)
    val telegram: Button = root.findViewById(R.id.telegram)
    val github: Button = root.findViewById(R.id.github)
    val linkedin: Button = root.findViewById(R.id.linkedin)
    val youtube: Button = root.findViewById(R.id.youtube)
    val cardSupport: MaterialCardView = root.findViewById(R.id.cardSupport)
    val cardRating: MaterialCardView = root.findViewById(R.id.cardRating)
    val cardContribute: MaterialCardView = root.findViewById(R.id.cardContribute)
    val cardMoreApp: MaterialCardView = root.findViewById(R.id.cardMoreApp)

    companion object : BindingInflater<AboutBottomSheetBinding>(R.layout.about_bottom_sheet, ::AboutBottomSheetBinding)
}

/**
 * serverType is a dropdown of server types; addBtn submits and close dismisses, as MenuTest drives
 * them.
 */
class AddServerDialogBinding(val root: View) {
    val serverType: AutoCompleteTextView = root.findViewById(R.id.serverType)
    val nameEt: EditText = root.findViewById(R.id.nameEt)
    val urlEt: EditText = root.findViewById(R.id.urlEt)
    val addBtn: Button = root.findViewById(R.id.addBtn)
    val progressIndicator: ProgressBar = root.findViewById(R.id.progressIndicator)
    val close: Button = root.findViewById(R.id.close)

    companion object : BindingInflater<AddServerDialogBinding>(R.layout.add_server_dialog, ::AddServerDialogBinding)
}

class CustomVpnDialogBinding(val root: View) {
    val okBtn: Button = root.findViewById(R.id.okBtn)

    companion object : BindingInflater<CustomVpnDialogBinding>(R.layout.custom_vpn_dialog, ::CustomVpnDialogBinding)
}
