/*
 * Shows servers in a RecyclerView with a native ad row after every nine servers. Row positions
 * count the ad rows, so the item count, the view type and the server index used in binding share
 * one tens arithmetic and must change together. Server rows are filled through data binding and
 * then handed to the constructor callback. Ad rows request a fresh ad whenever they are bound.
 */
package com.beldeto.lanstreamer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.beldeto.lanstreamer.R
import com.beldeto.lanstreamer.databinding.NativeAdsItemBinding
import com.beldeto.lanstreamer.databinding.ServerItemBinding
import com.beldeto.lanstreamer.model.ServerModel

class ServerAdapter (
    val callback: (binding: ServerItemBinding, item: ServerModel, position: Int) -> Unit
) : ListAdapter<ServerModel, RecyclerView.ViewHolder>(ServerDiffUtil()) {

    /**
     * These are the view type codes from getItemViewType; onCreateViewHolder treats every value
     * other than ADS_TYPE as a server row.
     */
    private val ADS_TYPE = 1
    private val CONTENT_TYPE = 2


    class ViewHolder(val binding: ServerItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ServerModel) {
            binding.server = item
        }
    }

     class AdsViewHolder (val binding: NativeAdsItemBinding) : RecyclerView.ViewHolder(binding.root){
        fun bind(){

        }
    }
    /**
     * A server keeps its identity through its id, and its contents are unchanged only when every
     * constructor property is equal.
     */
    class ServerDiffUtil :  DiffUtil.ItemCallback<ServerModel>() {
        override fun areItemsTheSame(oldItem: ServerModel, newItem: ServerModel): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ServerModel, newItem: ServerModel): Boolean {
            return oldItem == newItem
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ADS_TYPE) {
            val binding = NativeAdsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            viewHolder = AdsViewHolder(binding)
        } else {
            val binding = ServerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            viewHolder = ViewHolder(binding)
        }
        return viewHolder
    }

    /**
     * Row 10 maps to server 9 and row 20 to server 18; ad rows also read the server just before
     * them, for example row 9 reads server 8.
     */
    override fun onBindViewHolder(  holder: RecyclerView.ViewHolder, position: Int) {
        // Each ad row above this position moves its server one row down.
        val item = getItem(position - (position + 1) / 10)

        if(holder is  ViewHolder){
            holder.bind(item)
            // The callback gets the row position, which counts ad rows, not the server index.
            callback(holder.binding, item, position )
        } else if (holder is AdsViewHolder) {
            // load a native ad into the template, hiding the row if it fails
            val builder = AdLoader.Builder(
                holder.binding.myTemplate.context,
                ContextCompat.getString(holder.binding.myTemplate.context, R.string.native_ad_id)
            ).forNativeAd {
                holder.binding.myTemplate.setNativeAd(it)
            }.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // GONE takes the ad layout out of the layout pass, so a failed ad leaves no
                    // gap.
                    holder.binding.adsLayout.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    holder.binding.adsLayout.visibility = View.VISIBLE
                }
            }).build()
                // Each bind of an ad row builds a new loader and makes a new ad request.
                builder.loadAd(AdRequest.Builder().build())
                holder.bind()
        }

   }

    /**
     * One ad row after every nine servers that more servers follow.
     */
    override fun getItemCount(): Int = currentList.size + (currentList.size - 1) / 9

    /**
     * The list differ reports server positions, which the ad rows shift, so every row is rebound.
     */
    override fun onCurrentListChanged(previousList: List<ServerModel>, currentList: List<ServerModel>) {
        notifyDataSetChanged()
    }

    /**
     * Ads sit at rows 9, 19, 29 and so on; with 10 servers the count is 10 + (10 - 1) / 9 = 11, so
     * row 9 is the ad and row 10 shows server 9, while an empty list gives 0 + (-1) / 9 = 0 rows
     * because integer division truncates toward zero.
     */
    override fun getItemViewType(position: Int): Int {
        // every tenth row is an ad
        if (position != 0 && (position + 1) % 10 == 0)
        { return (ADS_TYPE) }
        return (CONTENT_TYPE)
    }
}
