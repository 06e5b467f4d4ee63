// Plain stand-in for the Google Mobile Ads SDK's native ad; the stand-in never loads one.
package com.google.android.gms.ads.nativead

/**
 * Has none of the real native ad's asset getters.
 */
abstract class NativeAd {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
