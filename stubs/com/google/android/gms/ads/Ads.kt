// Plain stand-in for the Google Mobile Ads SDK, an ad service's client that is not rebuilt here: every
// load reports a failed load (no fill) on the main thread. Only the members that the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd

internal const val ERROR_CODE_NO_FILL = 3

internal fun reportNoFill(onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { onFailed(LoadAdError(ERROR_CODE_NO_FILL, "No fill.")) }
}

object MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts its ad services.
     */
    @JvmStatic
    fun initialize(context: Context) {}
}

class LoadAdError(val code: Int, val message: String)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A banner's place in a layout; it stays empty and takes no room. */
class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    fun loadAd(request: AdRequest) = reportNoFill { adListener?.onAdFailedToLoad(it) }
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) = reportNoFill { listener?.onAdFailedToLoad(it) }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        /**
         * Drops the listener, which the real builder keeps and calls for each loaded native ad.
         */
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(listener)
    }
}
