/*
 * Keeps ad state for the whole process in one object. The Mobile Ads SDK is started on the first
 * banner set-up, and pause, resume and destroy act on whichever banner was passed last. The
 * interstitial is fetched lazily: a show request with no ready ad starts a load, and the load's
 * callback stores the ad for the next request.
 */
package com.beldeto.lanstreamer.ads

import android.app.Activity
import android.content.Context
import com.beldeto.lanstreamer.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads the banner of the screen on show and the interstitial shown between screens. One banner is
 * live at a time: the screen that initialises last owns it.
 */
object AdManager {
    private var isInitialized = false
    private var bannerAd: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var isInterstitialLoading = false

    fun initializeBannerAds(context: Context, bannerAd: AdView) {
        // MobileAds.initialize runs only on the first call; later calls go straight to loading the
        // banner.
        if (!isInitialized) {
            MobileAds.initialize(context)
            isInitialized = true
        }
        // An earlier banner reference is replaced without being destroyed.
        this.bannerAd = bannerAd
        bannerAd.adUnitId = context.getString(R.string.banner_ad_id)
        bannerAd.loadAd(AdRequest.Builder().build())
    }

    fun bannerAdPause() {
        bannerAd?.pause()
    }

    fun bannerAdResume() {
        bannerAd?.resume()
    }

    fun bannerAdDestroy() {
        bannerAd?.destroy()
        bannerAd = null
    }

    /** Shows a loaded interstitial once; without one, loads one for a later call. */
    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd
        if (ad != null) {
            // Cleared before show, so one ad object is never shown twice and the next call starts
            // a fresh load.
            interstitialAd = null
            ad.show(activity)
            return
        }
        // Stops a second load while one is in flight; both callbacks clear the flag, so a failed
        // load is retried on the next call.
        if (isInterstitialLoading) return
        isInterstitialLoading = true
        InterstitialAd.load(activity, activity.getString(R.string.interstitial_ad_id), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isInterstitialLoading = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    isInterstitialLoading = false
                }
            })
    }
}
