/*
 * Supplies a RecyclerView with one circular image per SCImage in a fixed list. Each holder loads
 * its image through the content provider and forwards taps to the listener together with the bound
 * SCImage. The dataset is only read and never modified here, so the item count is always its size.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.content.SCImage

import de.hdodenhof.circleimageview.CircleImageView

class CCImageAdapter(private val mDataset: List<SCImage>, private val contentProvider: SCContentProvider, private val listener: OnItemClickListener) :
        RecyclerView.Adapter<CCImageAdapter.ViewHolder>() {

    companion object {
        private val TAG = CCImageAdapter::class.java.simpleName
    }

    /**
     * Receives the SCImage whose row was tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(mImage: SCImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.ac_row_image, parent, false)
        // Inflates against the parent without attaching, so the RecyclerView can add the view
        // itself.
        return ViewHolder(v)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mDataset[position], listener)
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    /**
     * An inner class, so bind can reach the adapter's contentProvider.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mImageView: CircleImageView = itemView.findViewById(R.id.image)

        fun bind(mImage: SCImage, listener: OnItemClickListener) {
            // A null imageref is passed on as an empty string rather than skipped.
            contentProvider.setRoundedApiDrawable(mImage.imageref ?: "", mImageView)
            // Each bind replaces the click listener, so a recycled holder reports the image it
            // currently shows.
            itemView.setOnClickListener { listener.onItemClick(mImage) }
        }
    }


}
