// Plain stand-in for the native ad templates' TemplateView: an empty frame that holds a native ad.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Inflates no template layout, unlike the real view.
 */
class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** The stand-in ads SDK never loads a native ad, so there is nothing to show. */
    fun setNativeAd(ad: NativeAd) {}
}
