/*
 * Binds a server type string to an image view's icon through data binding.
 */
package com.beldeto.lanstreamer.adapter

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.beldeto.lanstreamer.R

@BindingAdapter("app:setIconType")
fun setIconType(iv: ImageView, status: String) {
    // Matching is case-sensitive; every other string gets the generic icon.
    val ico =when(status) {
        "TV" -> R.drawable.tv
        "Movie" -> R.drawable.movie
        "FTP" -> R.drawable.ftp
        else -> R.drawable.other
    }
    iv.setImageResource(ico)
}
